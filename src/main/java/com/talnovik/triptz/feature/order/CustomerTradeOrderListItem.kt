package com.talnovik.triptz.feature.order

import kotlinx.serialization.Serializable

/**
 * One order in the order centre list; its id opens the detail. businessType is "guide_booking"
 * or "membership"; canPay is set while its payment order still waits for payment.
 */
@Serializable
data class CustomerTradeOrderListItem(
    val id: String,
    val orderNo: String,
    val businessType: String,
    val statusText: String,
    val canPay: Boolean = false,
    val business: CustomerTradeOrderBusinessPreview,
)
