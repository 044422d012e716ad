/*
 * Holds one guide's profile as ready-to-show values, with nested availability, package, review and
 * portfolio previews plus a pair of accent colors for display.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.ui.graphics.Color

/**
 * Price, rating and count fields are plain strings, not numbers. Availability and time slots share
 * one element type. Time slots, avatar, portfolio files and user id may be omitted, and the time
 * zone falls back to Asia/Shanghai.
 */
data class GuidePreview(
    val id: String,
    val slug: String,
    val displayName: String,
    val regionName: String,
    val bio: String,
    val priceText: String,
    val ratingText: String,
    val reviewCountText: String,
    val servedText: String,
    val responseText: String,
    val tags: List<String>,
    val languages: String,
    val bookingHoursText: String,
    val leadTimeText: String,
    val maxPartyText: String,
    val cancellationPolicy: String,
    val availability: List<GuideAvailabilityPreview>,
    val timeSlots: List<GuideAvailabilityPreview> = emptyList(),
    val packages: List<GuidePackagePreview>,
    val reviews: List<GuideReviewPreview>,
    val portfolioLabels: List<String>,
    val accentStart: Color,
    val accentEnd: Color,
    val avatarUrl: String? = null,
    val portfolioFiles: List<GuideFileReference> = emptyList(),
    val timeZoneId: String = "Asia/Shanghai",
    val userId: String? = null
)
