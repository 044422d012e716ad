/*
 * Holds one guide availability rule as an immutable serializable record with date fields, an
 * optional weekday mask, hours and a priority.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Null-defaulted fields may be absent when decoding, but a missing id, scope, action, hours or
 * priority fails decoding.
 */
@Serializable
data class GuideAvailabilityRule(
    val id: String,
    val ruleScope: Int,
    val action: Int,
    val date: String? = null,
    val dateFrom: String? = null,
    val dateTo: String? = null,
    val weekdayMask: Int? = null,
    val startHour: Int,
    val endHour: Int,
    val priority: Int,
    val remark: String? = null
)
