/*
 * Holds one itinerary day's title, travel date and remark as raw strings.
 */
package com.talnovik.triptz.feature.trip

internal data class TripItineraryDayDraft(
    val title: String,
    val travelDate: String,
    val remark: String,
)
