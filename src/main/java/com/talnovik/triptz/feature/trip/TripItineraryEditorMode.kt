/*
 * Separates the two editor cases: Create carries a day plus a persistRemotely flag, and Edit
 * carries a day and the existing entry in it.
 */
package com.talnovik.triptz.feature.trip

sealed interface TripItineraryEditorMode {
    data class Create(val day: TripItineraryDayPreview, val persistRemotely: Boolean) : TripItineraryEditorMode
    data class Edit(val day: TripItineraryDayPreview, val entry: TripItineraryEntryPreview) : TripItineraryEditorMode
}
