package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * A saved supply template; id is the templateId sent to the apply endpoint.
 */
@Serializable
data class TravelTripSupplyTemplate(
    val id: String,
    val name: String,
    val itemCount: Int = 0,
)
