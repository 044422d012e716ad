/*
 * Holds one trip expense bill as a serializable data class, with its payer, split mode,
 * participants and receipts; when decoding, missing optional fields take their declared defaults.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Fields without defaults, such as amount and splitMode, must be present when decoding, or
 * kotlinx.serialization throws.
 */
@Serializable
data class TravelTripExpenseBillListItem(
    val id: String,
    val occurredAtUtc: String,
    val travelDate: String? = null,
    val amount: Double,
    val subjectCode: String,
    val paymentMethodCode: String,
    val payerUserId: String,
    val payerDisplayName: String,
    val splitMode: Int,
    val remark: String? = null,
    val createdBy: String,
    val participants: List<TravelTripExpenseParticipantItem> = emptyList(),
    val receipts: List<TravelTripExpenseReceiptItem> = emptyList(),
)
