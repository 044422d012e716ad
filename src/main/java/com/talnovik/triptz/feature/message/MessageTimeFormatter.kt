/*
 * Turns ISO-8601 timestamp strings into short Chinese labels for message rows and day dividers,
 * judging days in the fixed Asia/Shanghai zone rather than the device zone, with parseInstant as
 * the shared parser and an injectable now.
 */
package com.talnovik.triptz.feature.message

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object MessageTimeFormatter {
    private val zoneId = ZoneId.of("Asia/Shanghai")
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val monthDayTimeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm")
    private val yearMonthDayTimeFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")
    private val monthDayFormatter = DateTimeFormatter.ofPattern("M月d日")
    private val yearMonthDayFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日")

    fun formatTimestamp(value: String?, now: Instant = Instant.now()): String {
        val text = value?.takeIf { it.isNotBlank() } ?: return "刚刚"
        // Text that does not parse is shown raw: the T becomes a space and the string is cut to 16
        // characters, keeping date, hours and minutes of an ISO local date-time.
        val instant = parseInstant(text) ?: return text.replace('T', ' ').take(16)
        val messageDateTime = instant.atZone(zoneId)
        val today = now.atZone(zoneId).toLocalDate()
        // Same local day shows only HH:mm, same year adds month and day, and older messages add
        // the year.
        return when {
            messageDateTime.toLocalDate() == today -> messageDateTime.format(timeFormatter)
            messageDateTime.year == today.year -> messageDateTime.format(monthDayTimeFormatter)
            else -> messageDateTime.format(yearMonthDayTimeFormatter)
        }
    }

    fun formatDayDivider(value: String, now: Instant = Instant.now()): String {
        val messageDate = parseInstant(value)?.atZone(zoneId)?.toLocalDate() ?: return "日期未知"
        val today = now.atZone(zoneId).toLocalDate()
        return when {
            messageDate == today -> "今天"
            messageDate == today.minusDays(1) -> "昨天"
            messageDate.year == today.year -> messageDate.format(monthDayFormatter)
            else -> messageDate.format(yearMonthDayFormatter)
        }
    }

    fun dayKey(value: String): LocalDate? = parseInstant(value)?.atZone(zoneId)?.toLocalDate()

    fun parseInstant(value: String): Instant? {
        // Instant.parse needs a Z designator, the fallback accepts explicit offsets such as
        // +08:00, and null comes back when both fail.
        return runCatching { Instant.parse(value) }
            .recoverCatching { OffsetDateTime.parse(value).toInstant() }
            .getOrNull()
    }
}
