/*
 * Pairs a bill and a user with a Double share amount; all three fields are required.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripSettlementBillShareItem(
    val billId: String,
    val userId: String,
    val shareAmount: Double,
)
