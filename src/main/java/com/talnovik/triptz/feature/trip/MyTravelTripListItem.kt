package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * One row of the signed-in user's trip list; nullable fields and tags may be absent.
 */
@Serializable
data class MyTravelTripListItem(
    val id: String,
    val name: String,
    val startDate: String,
    val endDate: String,
    val status: Int,
    val isArchived: Boolean,
    val archivedAtUtc: String? = null,
    val archivedByName: String? = null,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
    val shareCode: String,
    val joinPolicy: Int,
    val memberCount: Int,
    val pendingJoinRequestCount: Int,
    val myRole: Int,
    val myPermissionLevel: Int,
    val totalBudget: Double? = null,
    val introduction: String? = null,
    val regionCode: String? = null,
    val regionName: String? = null,
    val regionFullName: String? = null,
    val tags: List<String> = emptyList(),
    val createdAt: String,
    val updatedAt: String? = null,
)
