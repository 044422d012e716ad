/*
 * One withdrawal row for display, with amount and status already formatted as text.
 */
package com.talnovik.triptz.feature.guide

data class GuideWithdrawalPreview(
    val id: String,
    val no: String,
    val accountName: String,
    val amountText: String,
    val statusText: String,
)
