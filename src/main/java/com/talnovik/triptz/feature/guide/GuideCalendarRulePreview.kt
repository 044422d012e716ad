/*
 * Display-ready strings for one calendar rule, with its action and risk wording.
 */
package com.talnovik.triptz.feature.guide

data class GuideCalendarRulePreview(
    val id: String,
    val title: String,
    val subtitle: String,
    val actionText: String,
    val riskText: String,
)
