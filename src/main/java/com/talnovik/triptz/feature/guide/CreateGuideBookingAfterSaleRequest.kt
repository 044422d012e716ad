/*
 * Serializable payload holding a reason, a requested amount as a Double, and an optional operator
 * remark.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * A missing operatorRemark decodes to null.
 */
@Serializable
data class CreateGuideBookingAfterSaleRequest(
    val reason: String,
    val requestedAmount: Double,
    val operatorRemark: String? = null
)
