/*
 * Bundles a trade order number and a payment order number with display strings and the list of
 * payment providers to show.
 */
package com.talnovik.triptz.feature.order

data class OrderPaymentSessionPreview(
    val tradeOrderNo: String,
    val paymentOrderNo: String,
    val businessTypeText: String,
    val subject: String,
    val amountText: String,
    val expireText: String,
    val providers: List<OrderPaymentProviderPreview>,
)
