/*
 * Carries one trip's reference to a travel route as a serializable value.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * The four fields with null defaults may be missing from decoded input; the first four are
 * required.
 */
@Serializable
data class TravelTripRouteReferenceItem(
    val id: String,
    val travelRouteId: String,
    val routeName: String,
    val shareSlug: String,
    val routeDescription: String? = null,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
    val remark: String? = null,
)
