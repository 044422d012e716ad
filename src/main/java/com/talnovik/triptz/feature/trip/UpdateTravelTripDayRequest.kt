package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Same fields as the create request; only remark may be omitted.
 */
@Serializable
data class UpdateTravelTripDayRequest(
    val title: String,
    val travelDate: String,
    val sort: Int,
    val remark: String? = null,
)
