/*
 * Request body for creating one trip-day entry; only title and sort must be supplied.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * When decoding, any missing optional field falls back to its null default.
 */
@Serializable
data class CreateTravelTripDayEntryRequest(
    val title: String,
    val startTime: String? = null,
    val endTime: String? = null,
    val address: String? = null,
    val remark: String? = null,
    val transportation: String? = null,
    val navigationNote: String? = null,
    val sort: Int,
    val transportationModes: List<String>? = null,
)
