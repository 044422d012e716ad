/*
 * Holds one route-editor location as an immutable, serializable record of identity, grouping,
 * optional parent link, coordinates and sort position.
 */
package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, groupId, name and sort; every other property defaults to null, so its key
 * may be missing from the input.
 */
@Serializable
data class TravelRouteEditorLocation(
    val id: String,
    val groupId: String,
    val parentId: String? = null,
    val name: String,
    val locationTypeId: String? = null,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
    val longitude: Double? = null,
    val latitude: Double? = null,
    val coordinateReference: String? = null,
    val poiId: String? = null,
    val providerSource: String? = null,
    val adminCode: String? = null,
    val address: String? = null,
    val remark: String? = null,
    val sort: Int,
    val startTime: String? = null,
)
