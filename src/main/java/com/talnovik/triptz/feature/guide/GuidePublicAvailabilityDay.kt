/*
 * Models one calendar cell: its date, its day number, and flags for current month, today,
 * selection and open slots.
 */
package com.talnovik.triptz.feature.guide

import java.time.LocalDate

data class GuidePublicAvailabilityDay(
    val date: LocalDate,
    val dayOfMonth: Int,
    val isCurrentMonth: Boolean,
    val isToday: Boolean,
    val isSelected: Boolean,
    val hasAvailableSlots: Boolean
)
