package com.talnovik.triptz.feature.trip

/**
 * Occurred-at picking runs in two steps, date then time.
 */
private enum class TripOccurredAtPickingStage {
    Date,
    Time,
}
