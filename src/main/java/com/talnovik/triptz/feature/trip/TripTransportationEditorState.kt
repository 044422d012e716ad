/*
 * Data class pairing a list of selected strings with one free-text value.
 */
package com.talnovik.triptz.feature.trip

internal data class TripTransportationEditorState(
    val selected: List<String>,
    val customValue: String,
)
