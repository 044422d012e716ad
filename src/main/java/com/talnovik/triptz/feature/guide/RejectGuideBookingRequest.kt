/*
 * Carries the reason, which is required, when a guide rejects a booking.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class RejectGuideBookingRequest(
    val reason: String,
)
