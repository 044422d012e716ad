/*
 * Identifies one availability lookup by guide slug and UTC window; data-class equality makes equal
 * queries match.
 */
package com.talnovik.triptz.feature.guide

internal data class OpenGuideAvailabilityQueryKey(
    val slug: String,
    val startAtUtc: String,
    val endAtUtc: String,
)
