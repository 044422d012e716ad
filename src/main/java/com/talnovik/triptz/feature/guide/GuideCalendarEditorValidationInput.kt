package com.talnovik.triptz.feature.guide

// 本地日历编辑器规则输入。
internal data class GuideCalendarEditorValidationInput(
    val ruleScope: String,
    val weekdayMask: String,
    val startHour: String,
    val endHour: String,
    val priority: String,
)
