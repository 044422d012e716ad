/*
 * Holds one buyer-side guide booking ready for display: amounts, times and statuses arrive as
 * preformatted text, while refundableAmount keeps a numeric copy for comparisons and nested lists
 * carry package lines and after-sale records.
 */
package com.talnovik.triptz.feature.guide

/**
 * refundableAmount defaults to 0.0, and review and imConversationId to null, so callers may omit
 * them.
 */
data class GuideBuyerBookingPreview(
    val id: String,
    val bookingNo: String,
    val tradeOrderNo: String,
    val guide: GuidePreview,
    val statusText: String,
    val afterSaleStatusText: String?,
    val timeText: String,
    val hourCountText: String,
    val totalAmountText: String,
    val paidAmountText: String,
    val refundableAmountText: String,
    val refundableAmount: Double = 0.0,
    val cancellationRule: String,
    val afterSaleRule: String,
    val action: GuideBuyerBookingAction,
    val packageLines: List<GuidePackagePreview>,
    val afterSales: List<GuideBuyerAfterSalePreview>,
    val review: GuideBuyerReviewPreview? = null,
    val lastMessage: String,
    val imConversationId: String? = null,
)
