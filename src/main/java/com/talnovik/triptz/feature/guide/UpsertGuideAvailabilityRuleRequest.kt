package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Body of the calendar rule upsert: a null id creates a rule, an existing id replaces it. A weekly
 * rule (scope 1) carries its weekday mask, a one-time rule (scope 2) its date.
 */
@Serializable
data class UpsertGuideAvailabilityRuleRequest(
    val id: String? = null,
    val ruleScope: Int,
    val action: Int,
    val date: String? = null,
    val weekdayMask: Int? = null,
    val startHour: Int,
    val endHour: Int,
    val priority: Int,
)
