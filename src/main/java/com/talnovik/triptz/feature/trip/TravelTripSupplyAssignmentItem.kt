/*
 * Serializable record pairing a user id and display name with an integer confirm status and an
 * optional confirmation time string that defaults to null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripSupplyAssignmentItem(
    val userId: String,
    val displayName: String,
    val confirmStatus: Int,
    val confirmedAtUtc: String? = null,
)
