package com.talnovik.triptz.feature.trip

/**
 * Enumerates the three visual styles a trip metric tile can use.
 */
internal enum class TripMetricTileStyle {
    Default,
    Highlight,
    Hero,
}
