package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * One itinerary day; id is the dayId of the day and entry endpoints.
 */
@Serializable
data class TravelTripDayItem(
    val id: String,
    val title: String,
    val travelDate: String,
    val sort: Int,
    val remark: String? = null,
    val entries: List<TravelTripDayEntryItem> = emptyList(),
)

/**
 * One entry of an itinerary day, shaped like CreateTravelTripDayEntryRequest plus its id.
 */
@Serializable
data class TravelTripDayEntryItem(
    val id: String,
    val title: String,
    val startTime: String? = null,
    val endTime: String? = null,
    val address: String? = null,
    val remark: String? = null,
    val transportation: String? = null,
    val navigationNote: String? = null,
    val sort: Int,
    val transportationModes: List<String> = emptyList(),
)
