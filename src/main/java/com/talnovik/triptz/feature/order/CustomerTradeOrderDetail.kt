package com.talnovik.triptz.feature.order

import kotlinx.serialization.Serializable

/**
 * Detail of one of the user's orders. The guide booking fields are set for "guide_booking"
 * orders, the plan fields for "membership" ones; payment fields stay null until a payment order
 * exists.
 */
@Serializable
data class CustomerTradeOrderDetail(
    val id: String,
    val orderNo: String,
    val businessType: String,
    val statusText: String,
    val statusHint: String? = null,
    val amount: Double,
    val currency: String = "CNY",
    val canPay: Boolean = false,
    val paymentOrderNo: String? = null,
    val paymentExpireAtUtc: String? = null,
    val business: CustomerTradeOrderBusinessPreview,
    val guideBookingId: String? = null,
    val bookingNo: String? = null,
    val serviceTimeText: String? = null,
    val refundableAmount: Double? = null,
    val packageLines: List<String> = emptyList(),
    val afterSaleLines: List<String> = emptyList(),
    val canAfterSale: Boolean = false,
    val canReview: Boolean = false,
    val durationDays: Int? = null,
    val benefits: List<String> = emptyList(),
)
