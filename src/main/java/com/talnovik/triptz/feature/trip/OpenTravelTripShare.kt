package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Public preview of a shared trip, read by share code; the current-user flags default to false.
 */
@Serializable
data class OpenTravelTripShare(
    val id: String,
    val name: String,
    val startDate: String,
    val endDate: String,
    val introduction: String? = null,
    val status: Int,
    val joinPolicy: Int,
    val shareCode: String,
    val memberCount: Int,
    val pendingJoinRequestCount: Int,
    val summaryText: String? = null,
    val isArchived: Boolean,
    val canCurrentUserDirectJoin: Boolean,
    val canCurrentUserRequestJoin: Boolean,
    val tags: List<String> = emptyList(),
    val coverUrl: String? = null,
    val isCurrentUserMember: Boolean = false,
    val hasCurrentUserPendingRequest: Boolean = false,
)
