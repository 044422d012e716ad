/*
 * Holds one serializable candidate location record, with group, optional parent, descriptive text
 * and sort order.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * On decoding, nullable fields may be absent, but id, groupId, name and sort are required.
 */
@Serializable
data class TravelTripRouteReferenceCandidateLocation(
    val id: String,
    val groupId: String,
    val parentId: String? = null,
    val name: String,
    val locationTypeName: String? = null,
    val address: String? = null,
    val remark: String? = null,
    val sort: Int,
)
