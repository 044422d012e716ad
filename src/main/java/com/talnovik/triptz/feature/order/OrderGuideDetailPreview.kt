/*
 * Immutable display data for one guide order: mostly preformatted text, three flags saying whether
 * pay, after-sale or review applies, plus optional payment and booking identifiers that default to
 * null.
 */
package com.talnovik.triptz.feature.order

data class OrderGuideDetailPreview(
    val id: String,
    val bookingNo: String,
    val tradeOrderNo: String,
    val guideName: String,
    val statusText: String,
    val statusHint: String,
    val timeText: String,
    val amountText: String,
    val refundableText: String,
    val packageLines: List<String>,
    val afterSaleLines: List<String> = emptyList(),
    val canPay: Boolean,
    val canAfterSale: Boolean,
    val canReview: Boolean,
    val paymentOrderNo: String? = null,
    val paymentExpireAtUtc: String? = null,
    val guideBookingId: String? = null
)
