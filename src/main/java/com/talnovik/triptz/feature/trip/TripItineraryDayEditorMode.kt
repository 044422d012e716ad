package com.talnovik.triptz.feature.trip

internal sealed interface TripItineraryDayEditorMode {
    data class Create(val day: TripItineraryDayPreview) : TripItineraryDayEditorMode

    data class Edit(val day: TripItineraryDayPreview) : TripItineraryDayEditorMode
}
