/*
 * Holds the full record of one guide booking as a serializable value: who booked which guide, the
 * UTC start and end, hourly and package pricing with discount, integer status codes for
 * confirmation, payment, fulfillment and after-sale, paid and refunded amounts, linked order and
 * conversation ids, and boolean flags for which actions are allowed.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills in any property that has a default when its key is absent, so a
 * payload with no discount fields decodes with discountRate 1.0 and zero original and discount
 * amounts. Properties without defaults, such as paidAmount or canCancel, must be present or
 * decoding fails.
 */
@Serializable
data class GuideBookingDetail(
    val id: String,
    val bookingNo: String,
    val guideProfileId: String,
    val guideDisplayName: String,
    val userId: String,
    val buyerDisplayName: String,
    val startAtUtc: String,
    val endAtUtc: String,
    val hourCount: Int,
    val baseHourlyRate: Double,
    val currency: String,
    val baseAmount: Double,
    val packageAmount: Double,
    val totalAmount: Double,
    val originalAmount: Double = 0.0,
    val discountAmount: Double = 0.0,
    val discountRate: Double = 1.0,
    val discountRuleSummary: String? = null,
    val status: Int,
    val confirmationStatus: Int,
    val confirmDueAtUtc: String? = null,
    val confirmedAtUtc: String? = null,
    val rejectedAtUtc: String? = null,
    val confirmationRemark: String? = null,
    val paymentStatus: Int? = null,
    val paidAmount: Double,
    val refundedAmount: Double,
    val fulfillmentId: String? = null,
    val fulfillmentStatus: Int? = null,
    val afterSaleStatus: Int? = null,
    val tradeOrderId: String? = null,
    val tradeOrderNo: String? = null,
    val imConversationId: String? = null,
    val afterSales: List<GuideBookingAfterSaleListItem> = emptyList(),
    val packages: List<GuideBookingPackageLine> = emptyList(),
    val createdAt: String,
    val completedAtUtc: String? = null,
    val closedAtUtc: String? = null,
    val remark: String? = null,
    val refundableAmount: Double,
    val canCancel: Boolean,
    val canAccept: Boolean,
    val canReject: Boolean,
    val canStartService: Boolean,
    val canApplyAfterSale: Boolean,
    val canSubmitReview: Boolean,
    val cancellationRuleSummary: String? = null,
    val afterSaleRuleSummary: String? = null,
    val review: GuideBookingReview? = null,
)
