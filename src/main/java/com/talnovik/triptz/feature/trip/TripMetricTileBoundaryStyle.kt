package com.talnovik.triptz.feature.trip

/**
 * Enumerates the three boundary styles a trip metric tile can take.
 */
internal enum class TripMetricTileBoundaryStyle {
    None,
    Default,
    Emphasis,
}
