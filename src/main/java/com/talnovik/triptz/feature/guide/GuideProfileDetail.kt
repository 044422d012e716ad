/*
 * Carries one guide's full profile as an immutable, kotlinx-serializable value with no behavior of
 * its own. When decoding, any property that has a default may be missing from the input and takes
 * that default. Any property without a default must be present, or decoding fails.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Silences a static-analysis warning about the long constructor parameter list. For example, input
 * without guideLevel decodes with level 1, and input without rating gives null, but input without
 * reviewCount fails.
 */
@Suppress("LongParameterList")
@Serializable
data class GuideProfileDetail(
    val id: String,
    val userId: String,
    val userName: String,
    val displayName: String,
    val slug: String,
    val bio: String,
    val avatarFileId: String? = null,
    val avatarUrl: String? = null,
    val serviceRegionCodes: List<String> = emptyList(),
    val languageCodes: List<String> = emptyList(),
    val baseHourlyRate: Double,
    val currency: String,
    val minBookingHours: Int,
    val maxBookingHours: Int,
    val leadTimeHours: Int,
    val maxPartySize: Int,
    val timeZoneId: String,
    val cancellationPolicySummary: String? = null,
    val rating: Double? = null,
    val reviewCount: Int,
    val servedCount: Int,
    val status: Int,
    val isBlacklisted: Boolean,
    val tags: List<GuideTag> = emptyList(),
    val createdAt: String,
    val createdBy: String,
    val updatedAt: String? = null,
    val updatedBy: String? = null,
    val remark: String? = null,
    val avatarFile: GuideFileReference? = null,
    val serviceRegionsDisplay: List<GuideRegionDisplay> = emptyList(),
    val languagesDisplay: List<GuideLanguageDisplay> = emptyList(),
    val portfolioFiles: List<GuideFileReference> = emptyList(),
    val guideLevel: Int = 1,
    val compositeRating: Double? = null,
    val emotionalRating: Double? = null,
    val professionalRating: Double? = null,
    val complianceRating: Double? = null,
)
