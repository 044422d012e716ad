/*
 * Holds one route reference for kotlinx.serialization; the four fields without defaults must
 * appear in the input, and the others become null when absent.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripRouteReferenceSearchItem(
    val travelRouteId: String,
    val routeName: String,
    val shareSlug: String,
    val routeDescription: String? = null,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
    val publishedAtUtc: String? = null,
    val sourceScope: String,
)
