/*
 * Serializable payload for one budget line; remark may be omitted and then decodes as null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class CreateTravelTripBudgetLineRequest(
    val subjectCode: String,
    val budgetAmount: Double,
    val alertThreshold: Double,
    val sort: Int,
    val remark: String? = null,
)
