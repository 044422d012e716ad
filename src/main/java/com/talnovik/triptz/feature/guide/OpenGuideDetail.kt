package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Public guide detail by slug: the list fields plus booking limits, reviews and portfolio files.
 */
@Serializable
data class OpenGuideDetail(
    val id: String,
    val userId: String? = null,
    val slug: String,
    val displayName: String,
    val bio: String,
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
    val compositeRating: Double? = null,
    val reviewCount: Int,
    val servedCount: Int,
    val tags: List<GuideTag> = emptyList(),
    val packages: List<OpenGuideServicePackage> = emptyList(),
    val publicReviews: List<OpenGuideReviewPreview> = emptyList(),
    val avatarFile: GuideFileReference? = null,
    val serviceRegionsDisplay: List<GuideRegionDisplay> = emptyList(),
    val languagesDisplay: List<GuideLanguageDisplay> = emptyList(),
    val portfolioFiles: List<GuideFileReference> = emptyList(),
)
