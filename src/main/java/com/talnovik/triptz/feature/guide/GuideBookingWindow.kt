package com.talnovik.triptz.feature.guide

/**
 * A chosen booking time window; both bounds are UTC strings and hourCount is the billable hours.
 */
data class GuideBookingWindow(
    val startAtUtc: String,
    val endAtUtc: String,
    val hourCount: Int,
)
