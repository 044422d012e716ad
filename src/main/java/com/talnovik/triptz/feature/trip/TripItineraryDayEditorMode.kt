/*
 * Distinguishes creating an itinerary day from editing one, and both cases carry a
 * TripItineraryDayPreview.
 */
package com.talnovik.triptz.feature.trip

sealed interface TripItineraryDayEditorMode {
    data class Create(val day: TripItineraryDayPreview) : TripItineraryDayEditorMode

    data class Edit(val day: TripItineraryDayPreview) : TripItineraryDayEditorMode
}
