/*
 * Holds the fields sent to update a trip expense bill, reusing the create request's participant
 * type for the split list.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field without a default is missing, while omitted nullable fields become
 * null.
 */
@Serializable
data class UpdateTravelTripExpenseBillRequest(
    val occurredAtUtc: String,
    val travelDate: String? = null,
    val amount: Double,
    val subjectCode: String,
    val paymentMethodCode: String,
    val payerUserId: String,
    val splitMode: Int,
    val remark: String? = null,
    val participants: List<CreateTravelTripExpenseParticipantRequest>? = null,
    val receiptFileIds: List<String>? = null,
)
