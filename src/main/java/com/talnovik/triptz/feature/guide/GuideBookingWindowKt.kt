/*
 * Turns availability previews into booking windows and compares them with a preferred start and
 * duration, working on ISO instant strings parsed with Instant.parse.
 */
@file:JvmName("GuideBookingWindowKt")

package com.talnovik.triptz.feature.guide

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * For a preview without both UTC bounds: the id (a slot start) stands in for a missing start, the
 * hours come from the billable starts or else the duration text, and the end is the start plus
 * those hours.
 */
internal fun GuideAvailabilityPreview.toGuideBookingWindow(): GuideBookingWindow {
    val start = startAtUtc ?: id
    // Example: three billable slot starts give 3 hours; none falls back to the minimum hours read
    // from durationText.
    val hourCount = billableSlotStartAtUtcList.size.takeIf { it > 0 }
        ?: durationText.toGuideMinBookingHours()
    // Adds hourCount × 3600 seconds; a start that is not an instant makes Instant.parse throw
    // here.
    val end = endAtUtc ?: Instant.parse(start).plusSeconds(hourCount * 60L * 60).toString()
    return GuideBookingWindow(
        startAtUtc = start,
        endAtUtc = end,
        hourCount = hourCount,
    )
}

/**
 * A preview matches when it starts at the preferred start and, if a duration is preferred, covers
 * that many hours. Without a preferred start nothing matches.
 */
internal fun GuideAvailabilityPreview.matchesPreferredGuideBookingWindow(
    preferredStartAtUtc: String?,
    preferredDurationHours: Int?,
): Boolean {
    // Raw string comparison, so the same instant written differently does not match.
    if (preferredStartAtUtc == null || startAtUtc != preferredStartAtUtc) return false
    val window = toGuideBookingWindowOrNull() ?: toGuideBookingWindow()
    return preferredDurationHours == null || window.hourCount == preferredDurationHours
}

/**
 * The service date is the local date of the preview's start in zoneId; null when the start is
 * missing or cannot be parsed.
 */
internal fun toLocalServiceDate(preview: GuideAvailabilityPreview, zoneId: ZoneId): LocalDate? {
    val start = preview.startAtUtc ?: return null
    // Unparsable starts give null rather than throwing.
    return runCatching { Instant.parse(start).atZone(zoneId).toLocalDate() }.getOrNull()
}
