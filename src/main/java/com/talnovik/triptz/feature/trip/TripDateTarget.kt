/*
 * Distinguishes the trip's start date from its end date as a target.
 */
package com.talnovik.triptz.feature.trip

internal enum class TripDateTarget {
    Start,
    End
}
