package com.talnovik.triptz.feature.home

import kotlinx.serialization.Serializable

/**
 * One card of the public route feed; tags and counts default to empty or zero.
 */
@Serializable
data class OpenTravelRouteListItem(
    val id: String,
    val name: String,
    val shareSlug: String,
    val description: String? = null,
    val coverUrl: String? = null,
    val regionName: String? = null,
    val regionFullName: String? = null,
    val infoTags: List<String> = emptyList(),
    val highlightTags: List<String> = emptyList(),
    val dayCount: Int = 0,
    val locationCount: Int = 0,
    val likeCount: Long = 0,
    val isFavorited: Boolean = false,
)
