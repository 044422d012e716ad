/*
 * Pairs a start and end time, both held as unparsed UTC strings.
 */
package com.talnovik.triptz.feature.guide

internal data class GuideOpenAvailabilityRange(
    val startAtUtc: String,
    val endAtUtc: String
)
