/*
 * Serializable payload carrying only the id of the supply template to apply.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class ApplyTravelTripSupplyTemplateRequest(
    val templateId: String,
)
