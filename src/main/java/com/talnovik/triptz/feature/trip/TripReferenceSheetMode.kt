/*
 * Names the three states that a trip reference sheet can show.
 */
package com.talnovik.triptz.feature.trip

internal enum class TripReferenceSheetMode {
    TypePicker,
    CandidatePicker,
    Manage,
}
