/*
 * Carries a payment's outcome as a typed status alongside ready-made status text, hint, subject
 * and amount strings.
 */
package com.talnovik.triptz.feature.order

data class OrderPaymentResultPreview(
    val orderNo: String,
    val status: OrderPaymentStatusPreview,
    val statusText: String,
    val statusHint: String,
    val subject: String,
    val amountText: String,
    val businessTypeText: String,
)
