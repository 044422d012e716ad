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
)
