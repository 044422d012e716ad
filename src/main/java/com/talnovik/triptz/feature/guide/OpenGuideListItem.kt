package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * One guide in the public list. Nullable ratings stay null rather than zero, and guideLevel falls
 * back to 1 like GuideProfileDetail.
 */
@Serializable
data class OpenGuideListItem(
    val id: String,
    val slug: String,
    val displayName: String,
    val primaryRegionName: String? = null,
    val serviceRegionCodes: List<String> = emptyList(),
    val bio: String,
    val currency: String,
    val baseHourlyRate: Double,
    val rating: Double? = null,
    val compositeRating: Double? = null,
    val reviewCount: Int,
    val servedCount: Int,
    val tags: List<GuideTag> = emptyList(),
    val guideLevel: Int = 1,
    val packages: List<OpenGuideServicePackage> = emptyList(),
    val avatarUrl: String? = null,
)
