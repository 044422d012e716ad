/*
 * Pairs a single itinerary entry with the day preview it belongs to.
 */
package com.talnovik.triptz.feature.trip

data class TripItineraryEntryDetailState(
    val day: TripItineraryDayPreview,
    val entry: TripItineraryEntryPreview,
)
