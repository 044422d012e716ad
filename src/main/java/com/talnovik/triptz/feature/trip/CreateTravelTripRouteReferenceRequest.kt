/*
 * Serializable request holding a travel route id and an optional remark that defaults to null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class CreateTravelTripRouteReferenceRequest(
    val travelRouteId: String,
    val remark: String? = null,
)
