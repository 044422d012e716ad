/*
 * Carries the fields for updating a travel trip as a serializable data class that
 * kotlinx.serialization can encode and decode.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Decoding fails without name, startDate, endDate and joinPolicy, which have no defaults, while
 * omitted nullable fields become null.
 */
@Serializable
data class UpdateTravelTripRequest(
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
    val regionFullName: String? = null,
)
