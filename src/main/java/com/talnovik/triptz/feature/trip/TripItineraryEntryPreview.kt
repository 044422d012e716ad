/*
 * Immutable value holding one itinerary entry's strings; transport modes default empty, sort zero
 * and dayId null.
 */
package com.talnovik.triptz.feature.trip

data class TripItineraryEntryPreview(
    val id: String,
    val title: String,
    val timeRange: String,
    val address: String,
    val transportationModes: List<String> = emptyList(),
    val note: String,
    val sort: Int = 0,
    val dayId: String? = null,
)
