package com.talnovik.triptz.feature.guide

import java.time.LocalDate

// 月日历视图模型。
internal data class GuideCalendarMonth(
    val title: String,
    val days: List<GuideCalendarDay>,
    val selectedDate: LocalDate,
    val selectedRules: List<GuideAvailabilityRule>,
)
