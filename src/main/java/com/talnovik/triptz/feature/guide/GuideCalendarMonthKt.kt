/*
 * Builds a fixed 42-day month grid. Each date's matching rules are ordered by precedence and
 * reduced to a status, and the selected date's ordered rules are returned as well. Weekly rules
 * match by weekday bitmask, while one-time rules match by a single date or a date range.
 */
package com.talnovik.triptz.feature.guide

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

// 根据有效时间段规则构建月日历视图模型。
internal fun buildGuideCalendarMonth(
    yearMonth: YearMonth,
    today: LocalDate,
    selectedDate: LocalDate,
    rules: List<GuideAvailabilityRule>,
): GuideCalendarMonth {
    val firstDay = yearMonth.atDay(1)
    // 6 行 x 7 列的网格，从当月第一天所在周的周日开始。
    val firstVisibleDay = firstDay.minusDays((firstDay.dayOfWeek.value % 7).toLong())
    val days = (0 until 42).map { offset ->
        val date = firstVisibleDay.plusDays(offset.toLong())
        val dateRules = matchingGuideCalendarRules(rules, date)
        GuideCalendarDay(
            date = date,
            dayOfMonth = date.dayOfMonth,
            isCurrentMonth = YearMonth.from(date) == yearMonth,
            isToday = date == today,
            isSelected = date == selectedDate,
            status = dateRules.toGuideCalendarDayStatus(),
        )
    }

    return GuideCalendarMonth(
        title = "${yearMonth.year}年${yearMonth.monthValue}月",
        days = days,
        selectedDate = selectedDate,
        selectedRules = matchingGuideCalendarRules(rules, selectedDate),
    )
}

private fun matchingGuideCalendarRules(
    rules: List<GuideAvailabilityRule>,
    date: LocalDate,
): List<GuideAvailabilityRule> {
    // The highest priority comes first, and ties fall back to ascending id so the order stays
    // stable.
    return rules
        .filter { rule -> rule.matchesGuideCalendarDate(date) }
        .sortedWith(compareByDescending<GuideAvailabilityRule> { it.priority }.thenBy { it.id })
}

private fun GuideAvailabilityRule.matchesGuideCalendarDate(date: LocalDate): Boolean {
    return when (ruleScope) {
        // 每周重复规则
        1 -> {
            // A null mask never matches; bit 0 is Monday, so a mask of 65 covers Monday and
            // Sunday.
            weekdayMask != null && (weekdayMask and date.dayOfWeek.toGuideCalendarWeekdayBit()) != 0
        }
        // 单次 / 日期区间规则
        2 -> matchesGuideCalendarOneTimeDate(date)
        else -> false
    }
}

private fun GuideAvailabilityRule.matchesGuideCalendarOneTimeDate(date: LocalDate): Boolean {
    val targetDate = date.toString()
    // A non-blank single date overrides the range fields, and only its first 10 characters are
    // compared with the ISO date.
    val singleDate = this.date?.takeIf { it.isNotBlank() }
    if (singleDate != null) {
        return singleDate.take(10) == targetDate
    }

    // A blank or unparseable bound becomes null and leaves that side open; if both bounds are
    // null, nothing matches.
    val from = dateFrom?.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
    val to = dateTo?.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
    return when {
        from != null && to != null -> !date.isBefore(from) && !date.isAfter(to)
        from != null -> !date.isBefore(from)
        to != null -> !date.isAfter(to)
        else -> false
    }
}

private fun List<GuideAvailabilityRule>.toGuideCalendarDayStatus(): GuideCalendarDayStatus {
    if (isEmpty()) return GuideCalendarDayStatus.Empty

    // action 1 = 可预约，2 = 不可预约
    val hasActiveHour = (0 until 24).any { hour ->
        effectiveGuideCalendarRuleAtHour(this, hour)?.action == 1
    }
    if (hasActiveHour) return GuideCalendarDayStatus.Available

    // No hour is available here, so any blocking rule marks the day Blocked.
    return if (any { it.action == 2 }) {
        GuideCalendarDayStatus.Blocked
    } else {
        GuideCalendarDayStatus.Empty
    }
}

private fun effectiveGuideCalendarRuleAtHour(
    rules: List<GuideAvailabilityRule>,
    hour: Int,
): GuideAvailabilityRule? {
    // endHour is exclusive, so a rule from 9 to 12 covers hours 9, 10 and 11.
    return rules.firstOrNull { rule -> hour in rule.startHour until rule.endHour }
}

private fun DayOfWeek.toGuideCalendarWeekdayBit(): Int {
    return when (this) {
        DayOfWeek.MONDAY -> 1 shl 0
        DayOfWeek.TUESDAY -> 1 shl 1
        DayOfWeek.WEDNESDAY -> 1 shl 2
        DayOfWeek.THURSDAY -> 1 shl 3
        DayOfWeek.FRIDAY -> 1 shl 4
        DayOfWeek.SATURDAY -> 1 shl 5
        DayOfWeek.SUNDAY -> 1 shl 6
    }
}
