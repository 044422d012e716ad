/*
 * Holds one itinerary day's display fields and its entries; sort defaults to zero when omitted.
 */
package com.talnovik.triptz.feature.trip

data class TripItineraryDayPreview(
    val id: String,
    val dayTitle: String,
    val travelDate: String,
    val dateText: String,
    val remark: String,
    val entries: List<TripItineraryEntryPreview>,
    val sort: Int = 0,
)
