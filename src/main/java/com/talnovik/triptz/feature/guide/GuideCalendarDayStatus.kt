/*
 * Outcomes a calendar day gets from its matching rules.
 */
package com.talnovik.triptz.feature.guide

// 根据有效时间段规则计算日期状态。
internal enum class GuideCalendarDayStatus {
    Empty,
    Available,
    Blocked,
}
