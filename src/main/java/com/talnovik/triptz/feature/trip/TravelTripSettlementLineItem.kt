/*
 * Holds one user's settlement row for a trip, with paid, share and net amounts plus confirmation
 * and payment flags.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * The null defaults let serialized input omit either timestamp.
 */
@Serializable
data class TravelTripSettlementLineItem(
    val id: String,
    val userId: String,
    val displayName: String,
    val paidAmount: Double,
    val shareAmount: Double,
    val netAmount: Double,
    val isConfirmed: Boolean,
    val isPaid: Boolean,
    val confirmedAtUtc: String? = null,
    val paidAtUtc: String? = null,
)
