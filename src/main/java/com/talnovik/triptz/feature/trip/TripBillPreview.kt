/*
 * Immutable record of one trip bill that carries both code and text forms for the subject and
 * split mode, plus receipt file ids and participants.
 */
package com.talnovik.triptz.feature.trip

internal data class TripBillPreview(
    val id: String,
    val subjectCode: String,
    val subject: String,
    val occurredAtUtc: String,
    val payer: String,
    val payerUserId: String,
    val travelDate: String,
    val amount: Double,
    val paymentMethodCode: String,
    val splitModeValue: Int,
    val splitMode: String,
    val receiptCount: Int,
    val receiptFileIds: List<String>,
    val createdBy: String,
    val participants: List<TravelTripExpenseParticipantItem>,
    val remark: String?
)
