/*
 * Holds one user's request to join a trip, as a record decoded from serialized data.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be left out when decoding, while all the others are required.
 */
@Serializable
data class TravelTripJoinRequestItem(
    val id: String,
    val userId: String,
    val userName: String,
    val displayName: String,
    val avatar: String? = null,
    val avatarUrl: String? = null,
    val status: Int,
    val approvalRemark: String? = null,
    val createdAt: String,
    val processedByUserId: String? = null,
    val processedAtUtc: String? = null,
)
