package com.talnovik.triptz.feature.guide

import java.time.LocalDate

// 月日历中的单个日期格。
internal data class GuideCalendarDay(
    val date: LocalDate,
    val dayOfMonth: Int,
    val isCurrentMonth: Boolean,
    val isToday: Boolean,
    val isSelected: Boolean,
    val status: GuideCalendarDayStatus,
)
