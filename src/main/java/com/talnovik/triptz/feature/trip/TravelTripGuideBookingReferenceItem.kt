/*
 * Holds one guide booking linked to a trip as an immutable serializable record, with start and end
 * times as strings and statuses as integer codes.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * The null defaults make payment, fulfillment, after-sale status, trade order number and remark
 * optional when decoding, while every other field must be present.
 */
@Serializable
data class TravelTripGuideBookingReferenceItem(
    val id: String,
    val guideBookingId: String,
    val buyerUserId: String,
    val bookingNo: String,
    val guideDisplayName: String,
    val startAtUtc: String,
    val endAtUtc: String,
    val totalAmount: Double,
    val bookingStatus: Int,
    val paymentStatus: Int? = null,
    val fulfillmentStatus: Int? = null,
    val afterSaleStatus: Int? = null,
    val tradeOrderNo: String? = null,
    val remark: String? = null
)
