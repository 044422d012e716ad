/*
 * A serializable time slot with UTC string bounds and availability flags.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideOpenAvailabilitySlot(
    val startAtUtc: String,
    val endAtUtc: String,
    val isAvailable: Boolean,
    val isSelectable: Boolean = isAvailable,
    val isBillable: Boolean = isAvailable
)
