/*
 * Holds one trip settlement as serializable data, with UTC timestamps kept as strings.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Input missing completedAtUtc, lines or billShares still decodes, using null or empty lists.
 */
@Serializable
data class TravelTripSettlementItem(
    val id: String,
    val name: String,
    val status: Int,
    val generatedAtUtc: String,
    val completedAtUtc: String? = null,
    val lines: List<TravelTripSettlementLineItem> = emptyList(),
    val billShares: List<TravelTripSettlementBillShareItem> = emptyList()
)
