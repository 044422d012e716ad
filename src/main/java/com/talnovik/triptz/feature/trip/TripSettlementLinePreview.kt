/*
 * Holds one person's settlement line: paid, share and net amounts, confirmed and paid flags, and a
 * settlement id that may be null.
 */
package com.talnovik.triptz.feature.trip

internal data class TripSettlementLinePreview(
    val id: String,
    val userId: String,
    val name: String,
    val paidAmount: Double,
    val shareAmount: Double,
    val netAmount: Double,
    val confirmed: Boolean,
    val paid: Boolean,
    val settlementId: String? = null,
)
