/*
 * Serializable payload carrying a single confirmed flag for a supply item.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmTravelTripSupplyItemRequest(
    val confirmed: Boolean,
)
