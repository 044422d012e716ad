/*
 * Serializable record of one user's expense share; ratio and headcount may be absent when decoding
 * and then default to null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripExpenseParticipantItem(
    val userId: String,
    val displayName: String,
    val ratio: Double? = null,
    val headcount: Int? = null,
    val shareAmount: Double,
    val isExcluded: Boolean
)
