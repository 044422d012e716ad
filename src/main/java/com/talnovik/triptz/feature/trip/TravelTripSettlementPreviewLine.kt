/*
 * Serializable per-user row holding paid, share and net amounts as Double values.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripSettlementPreviewLine(
    val userId: String,
    val paidAmount: Double,
    val shareAmount: Double,
    val netAmount: Double,
)
