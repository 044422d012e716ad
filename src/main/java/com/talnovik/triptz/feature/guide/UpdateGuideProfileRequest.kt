package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Body of the guide profile update: the public profile and the booking boundaries set in the
 * guide centre.
 */
@Serializable
data class UpdateGuideProfileRequest(
    val displayName: String,
    val slug: String,
    val bio: String,
    val serviceRegionCodes: List<String>,
    val languageCodes: List<String>,
    val baseHourlyRate: Double,
    val currency: String,
    val minBookingHours: Int,
    val maxBookingHours: Int,
    val leadTimeHours: Int,
    val maxPartySize: Int,
    val timeZoneId: String,
    val cancellationPolicySummary: String? = null,
)
