/*
 * Request body holding a single required integer status.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * With no default value, decoding input that lacks status fails.
 */
@Serializable
data class UpdateTravelTripStatusRequest(
    val status: Int,
)
