package com.talnovik.triptz.feature.trip

/**
 * Lists the two stages, Date and Time, of picking an occurred-at value.
 */
internal enum class TripOccurredAtPickingStage {
    Date,
    Time,
}
