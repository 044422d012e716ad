/*
 * Serializable record of one guide booking found by a booking-reference search, holding ids, start
 * and end times as strings, the total amount and integer status codes.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
public data class TravelTripGuideBookingReferenceSearchItem(
    public val guideBookingId: String,
    public val buyerUserId: String,
    public val bookingNo: String,
    public val guideDisplayName: String,
    public val startAtUtc: String,
    public val endAtUtc: String,
    public val totalAmount: Double,
    public val bookingStatus: Int,
    public val paymentStatus: Int? = null,
    public val fulfillmentStatus: Int? = null,
    public val afterSaleStatus: Int? = null,
    public val tradeOrderNo: String? = null
)
