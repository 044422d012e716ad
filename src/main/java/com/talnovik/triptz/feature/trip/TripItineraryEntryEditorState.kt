/*
 * Bundles the entry editor mode, a nullable source day mode and the list of pending entries.
 */
package com.talnovik.triptz.feature.trip

data class TripItineraryEntryEditorState(
    val mode: TripItineraryEditorMode,
    val sourceDayMode: TripItineraryDayEditorMode?,
    val pendingEntries: List<TripItineraryEntryPreview>,
)
