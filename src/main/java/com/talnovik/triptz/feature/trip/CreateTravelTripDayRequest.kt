package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Only remark may be omitted, and it then decodes as null.
 */
@Serializable
data class CreateTravelTripDayRequest(
    val title: String,
    val travelDate: String,
    val sort: Int,
    val remark: String? = null,
)
