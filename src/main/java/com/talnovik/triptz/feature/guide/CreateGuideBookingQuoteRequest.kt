/*
 * Serializable payload holding a guide profile id, start and end times as plain strings, and
 * package selections.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * When packageSelections is absent from the input, decoding falls back to an empty list.
 */
@Serializable
data class CreateGuideBookingQuoteRequest(
    val guideProfileId: String,
    val startAtUtc: String,
    val endAtUtc: String,
    val packageSelections: List<GuideBookingPackageSelectionRequest> = emptyList()
)
