/*
 * Describes one review shown as a preview; a missing rating or missing content stays null, and tag
 * codes default to an empty list.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class OpenGuideReviewPreview(
    val id: String,
    val reviewerDisplayName: String,
    val compositeRating: Double? = null,
    val content: String? = null,
    val createdAt: String,
    val tagCodes: List<String> = emptyList(),
)
