/*
 * Serializable update payload for a trip budget line; only remark may be omitted, and it defaults
 * to null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTravelTripBudgetLineRequest(
    val subjectCode: String,
    val budgetAmount: Double,
    val alertThreshold: Double,
    val sort: Int,
    val remark: String? = null,
)
