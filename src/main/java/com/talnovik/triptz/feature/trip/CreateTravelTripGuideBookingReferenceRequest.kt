/*
 * Serializable payload carrying a required guideBookingId and an optional remark that defaults to
 * null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class CreateTravelTripGuideBookingReferenceRequest(
    val guideBookingId: String,
    val remark: String? = null
)
