/*
 * Serializable expense participant payload in which only userId and isExcluded are required, and
 * the other fields default to null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class CreateTravelTripExpenseParticipantRequest(
    val userId: String,
    val ratio: Double? = null,
    val headcount: Int? = null,
    val shareAmount: Double? = null,
    val isExcluded: Boolean
)
