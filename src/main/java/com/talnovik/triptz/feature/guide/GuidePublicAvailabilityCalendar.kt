/*
 * Pairs a titled list of calendar days with one selected date and the slot previews shown for it.
 */
package com.talnovik.triptz.feature.guide

import java.time.LocalDate

data class GuidePublicAvailabilityCalendar(
    val title: String,
    val days: List<GuidePublicAvailabilityDay>,
    val selectedDate: LocalDate,
    val selectedSlots: List<GuideAvailabilityPreview>
)
