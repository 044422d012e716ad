/*
 * Pairs an editor mode with a list of entry previews kept alongside it.
 */
package com.talnovik.triptz.feature.trip

internal data class TripItineraryDayEditorState(
    val mode: TripItineraryDayEditorMode,
    val pendingEntries: List<TripItineraryEntryPreview>,
)
