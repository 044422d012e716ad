/*
 * Serializable request whose only field is a required settlement name.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class CreateTravelTripSettlementRequest(
    val name: String,
)
