/*
 * Holds one trip's data for display: ready-formatted text such as the date range and day badge
 * sits beside raw ISO dates, counts, cover colors and optional details.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, it compares by every field. Callers must pass id, title, status, the display
 * strings, member count, archive flag and both colors. Every other field has a default.
 */
data class TripSummary(
    val id: String,
    val title: String,
    val status: TripStatus,
    val startDateIso: String = "",
    val endDateIso: String = "",
    val dateRange: String,
    val createdText: String,
    val dayBadge: String,
    val members: Int,
    val isArchived: Boolean,
    val archivedText: String? = null,
    val coverStart: Color,
    val coverEnd: Color,
    val shareCode: String = "",
    val joinPolicy: Int = 2,
    val pendingJoinRequestCount: Int = 0,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
    val totalBudget: Double? = null,
    val tags: List<String> = emptyList(),
    val introduction: String? = null,
    val regionCode: String? = null,
    val regionName: String? = null,
    val regionFullName: String? = null,
    val myRole: Int = 3,
    val myPermissionLevel: Int = 1,
    val unreadCount: Int = 0,
)
