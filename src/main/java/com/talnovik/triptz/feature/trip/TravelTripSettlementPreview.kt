/*
 * Serializable record of a trip id, total expense and per-user lines, which default to empty.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripSettlementPreview(
    val tripId: String,
    val totalExpenseAmount: Double,
    val lines: List<TravelTripSettlementPreviewLine> = emptyList(),
)
