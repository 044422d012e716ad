/*
 * Carries an expense bill request whose travel date, remark, participants and receipt file IDs
 * default to null, so callers may leave them out.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * With kotlinx default settings, properties still equal to their defaults are not encoded.
 */
@Serializable
data class CreateTravelTripExpenseBillRequest(
    val occurredAtUtc: String,
    val travelDate: String? = null,
    val amount: Double,
    val subjectCode: String,
    val paymentMethodCode: String,
    val payerUserId: String,
    val splitMode: Int,
    val remark: String? = null,
    val participants: List<CreateTravelTripExpenseParticipantRequest>? = null,
    val receiptFileIds: List<String>? = null
)
