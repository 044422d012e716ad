/*
 * Holds the ready-to-show text, tags, cover colours and per-user flags for one route card or
 * preview. Most fields are formatted strings, so the values are already display text, not raw
 * numbers.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.ui.graphics.Color

/**
 * The two Color fields are Compose colours for the cover gradient. The defaults make a preview
 * non-owned, unfavourited, unliked, with no cover image and an empty share slug.
 */
data class RoutePreview(
    val id: String,
    val title: String,
    val subtitle: String,
    val regionName: String,
    val description: String,
    val daysText: String,
    val locationText: String,
    val distanceText: String,
    val savedText: String,
    val ratingText: String,
    val tags: List<String>,
    val infoTags: List<String> = emptyList(),
    val highlightTags: List<String> = emptyList(),
    val days: List<RouteDayPreview>,
    val coverStart: Color,
    val coverEnd: Color,
    val tall: Boolean,
    val isOwner: Boolean = false,
    val coverUrl: String? = null,
    val status: Int = 1,
    val visibility: Int = 1,
    val shareSlug: String = "",
    val isFavorited: Boolean = false,
    val isLiked: Boolean = false,
    val likeCount: Long = 0L
)
