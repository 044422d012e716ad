/*
 * One after-sale request of a guide booking as serialized: its number, reason, requested amount
 * and numeric status.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideBookingAfterSaleListItem(
    val id: String,
    val afterSaleNo: String,
    val reason: String,
    val requestedAmount: Double,
    val status: Int,
)
