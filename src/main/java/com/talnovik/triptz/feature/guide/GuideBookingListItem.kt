/*
 * Holds one guide booking row decoded by kotlinx.serialization, keeping times as strings and
 * status codes as raw integers.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Only the nullable fields defaulting to null may be absent from the input; any other missing
 * field makes decoding fail, and the can flags are taken as given rather than computed.
 */
@Serializable
data class GuideBookingListItem(
    val id: String,
    val bookingNo: String,
    val guideProfileId: String,
    val guideDisplayName: String,
    val userId: String,
    val buyerDisplayName: String,
    val startAtUtc: String,
    val endAtUtc: String,
    val hourCount: Int,
    val totalAmount: Double,
    val currency: String,
    val status: Int,
    val confirmationStatus: Int,
    val confirmDueAtUtc: String? = null,
    val paymentStatus: Int? = null,
    val paidAmount: Double,
    val refundedAmount: Double,
    val fulfillmentStatus: Int? = null,
    val afterSaleStatus: Int? = null,
    val canAccept: Boolean,
    val canReject: Boolean,
    val canStartService: Boolean,
    val completedAtUtc: String? = null,
    val tradeOrderNo: String? = null,
    val createdAt: String,
)
