/*
 * Holds the fields sent to create a travel trip, with dates and region as plain strings and most
 * optional fields defaulting to null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Only name, startDate, endDate and joinPolicy lack defaults, so decoding fails when any of them
 * is missing.
 */
@Serializable
data class CreateTravelTripRequest(
    val name: String,
    val startDate: String,
    val endDate: String,
    val coverFileId: String? = null,
    val introduction: String? = null,
    val joinPolicy: Int,
    val totalBudget: Double? = null,
    val remark: String? = null,
    val tags: List<String>? = null,
    val regionCode: String? = null,
    val regionName: String? = null,
    val regionFullName: String? = null
)
