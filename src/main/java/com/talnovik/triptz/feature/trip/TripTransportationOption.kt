/*
 * Data class pairing a display label with a test tag string.
 */
package com.talnovik.triptz.feature.trip

internal data class TripTransportationOption(
    val label: String,
    val testTag: String,
)
