/*
 * Holds display-ready text for one membership order's detail; paymentOrderNo and
 * paymentExpireAtUtc default to null when omitted.
 */
package com.talnovik.triptz.feature.order

data class OrderMembershipDetailPreview(
    val id: String,
    val planName: String,
    val statusText: String,
    val amountText: String,
    val durationText: String,
    val benefits: List<String>,
    val sourceOrderNo: String,
    val pendingPayment: Boolean,
    val paymentOrderNo: String? = null,
    val paymentExpireAtUtc: String? = null,
)
