/*
 * Holds one availability entry as preformatted display text, plus optional UTC start and end
 * strings.
 */
package com.talnovik.triptz.feature.guide

/**
 * Omitted UTC fields stay null, the billable start list stays empty, and both flags default to
 * true.
 */
data class GuideAvailabilityPreview(
    val id: String,
    val dateText: String,
    val timeText: String,
    val durationText: String,
    val stateText: String,
    val startAtUtc: String? = null,
    val endAtUtc: String? = null,
    val billableSlotStartAtUtcList: List<String> = emptyList(),
    val isSelectable: Boolean = true,
    val isBillable: Boolean = true
)
