package com.talnovik.triptz.feature.trip

private data class TripItineraryDayEditorState(
    val mode: TripItineraryDayEditorMode,
    val pendingEntries: List<TripItineraryEntryPreview>,
)
