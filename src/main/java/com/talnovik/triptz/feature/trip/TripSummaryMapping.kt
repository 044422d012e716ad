/*
 * Builds TripSummary values for the trip screens. A server list item is mapped field by field: its
 * date strings become Chinese month and day text, a day-count badge and update or archive notes,
 * and its status and id choose a cover gradient. Two other builders make fixed summaries from only
 * a share code or a trip id. Every date helper parses just the first ten characters as an ISO date
 * and falls back to the raw text or a fixed label when that fails.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import java.time.temporal.ChronoUnit

internal fun MyTravelTripListItem.toTripSummary(): TripSummary {
    val palette = tripPaletteFor(id, status, isArchived)
    return TripSummary(
        id = id,
        title = name,
        status = status.toTripStatus(),
        startDateIso = startDate,
        endDateIso = endDate,
        dateRange = formatTripDateRange(startDate, endDate),
        createdText = if (isArchived) {
            // Archived trips show the archive date, so a timestamp dated March 5 gives "3.05归档",
            // or a fixed label if it is missing or unparsable; active trips use updatedAt, falling
            // back to createdAt.
            archivedAtUtc?.toMonthDayText()?.let { "${it}归档" } ?: "已归档"
        } else {
            (updatedAt ?: createdAt).toMonthDayText()?.let { "${it}更新" } ?: "最近更新"
        },
        dayBadge = tripDayBadge(startDate, endDate),
        members = memberCount,
        isArchived = isArchived,
        archivedText = archivedAtUtc?.toMonthDayText()?.let { "${it}归档" } ?: archivedByName?.let { "${it}归档" },
        coverStart = palette.first,
        coverEnd = palette.second,
        shareCode = shareCode,
        joinPolicy = joinPolicy,
        pendingJoinRequestCount = pendingJoinRequestCount,
        coverFileId = coverFileId,
        coverUrl = coverUrl,
        totalBudget = totalBudget,
        tags = tags,
        introduction = introduction,
        regionCode = regionCode,
        regionName = regionName,
        regionFullName = regionFullName,
        myRole = myRole,
        myPermissionLevel = myPermissionLevel,
    )
}

/**
 * Only codes 2 and 3 are recognised, so any other value, unknown ones included, becomes Planning.
 */
internal fun Int.toTripStatus(): TripStatus = when (this) {
    2 -> TripStatus.InProgress
    3 -> TripStatus.Completed
    else -> TripStatus.Planning
}

/**
 * Its id is the share code prefixed with "invite-", and its cover uses the same green pair as hash
 * slot 0 in tripPaletteFor.
 */
internal fun tripSummaryForShareCode(shareCode: String): TripSummary {
    return TripSummary(
        id = "invite-$shareCode",
        title = "邀请行程",
        status = TripStatus.Planning,
        dateRange = "",
        createdText = "",
        dayBadge = "行程",
        members = 0,
        isArchived = false,
        coverStart = Color(0xFFE7F7F0),
        coverEnd = Color(0xFFBDEED9),
        shareCode = shareCode,
    )
}

internal fun tripSummaryForId(tripId: String): TripSummary {
    return TripSummary(
        id = tripId,
        title = "行程详情",
        status = TripStatus.Planning,
        dateRange = "",
        createdText = "",
        dayBadge = "行程",
        members = 0,
        isArchived = false,
        coverStart = Color(0xFFE7F7F0),
        coverEnd = Color(0xFFBDEED9),
    )
}

private fun formatTripDateRange(startDate: String, endDate: String): String {
    return "${formatDateOnly(startDate)} - ${formatDateOnly(endDate)}"
}

private fun formatDateOnly(value: String): String {
    val date = parseDateOnly(value) ?: return value
    return "${date.monthValue}月${date.dayOfMonth}日"
}

private fun String.toMonthDayText(): String? {
    val date = parseDateOnly(take(10)) ?: return null
    return "${date.monthValue}.${date.dayOfMonth.toString().padStart(2, '0')}"
}

/**
 * Counts both ends, so a one-day trip gives "1天"; an end before the start gives zero or less,
 * which is raised to 1.
 */
private fun tripDayBadge(startDate: String, endDate: String): String {
    val start = parseDateOnly(startDate) ?: return "行程"
    val end = parseDateOnly(endDate) ?: return "行程"
    val days = ChronoUnit.DAYS.between(start, end).toInt() + 1
    return "${days.coerceAtLeast(1)}天"
}

/**
 * take(10) drops any time part of a timestamp, and a parse failure yields null instead of
 * throwing.
 */
private fun parseDateOnly(value: String): LocalDate? {
    return runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
}

/**
 * Archived trips are purple whatever their status; status 2 uses the same blue as hash slot 2.
 */
private fun tripPaletteFor(id: String, status: Int, isArchived: Boolean): Pair<Color, Color> {
    if (isArchived) return Color(0xFFEDE9FE) to Color(0xFFD8B4FE)
    return when (status) {
        2 -> Color(0xFFE9F1FF) to Color(0xFFC8E0FF)
        3 -> Color(0xFFFFF7ED) to Color(0xFFFED7AA)
        // Other trips get one of three palettes picked by the id hash.
        else -> when (kotlin.math.abs(id.hashCode()) % 3) {
            0 -> Color(0xFFE7F7F0) to Color(0xFFBDEED9)
            1 -> Color(0xFFF0F9FF) to Color(0xFFBAE6FD)
            else -> Color(0xFFE9F1FF) to Color(0xFFC8E0FF)
        }
    }
}
