/*
 * Serializable request body carrying only the name of a supply template to save.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class SaveTravelTripSupplyTemplateRequest(
    val name: String,
)
