package com.talnovik.triptz.feature.home

import kotlinx.serialization.Serializable

/**
 * A route with its day groups and flat location list; locations point at their group by groupId.
 * Served for public routes by slug and for the user's own routes by id.
 */
@Serializable
data class OpenTravelRouteDetail(
    val id: String,
    val name: String,
    val shareSlug: String,
    val description: String? = null,
    val coverUrl: String? = null,
    val regionName: String? = null,
    val regionFullName: String? = null,
    val infoTags: List<String> = emptyList(),
    val highlightTags: List<String> = emptyList(),
    val groups: List<OpenTravelRouteGroup> = emptyList(),
    val locations: List<OpenTravelRouteLocation> = emptyList(),
    val status: Int,
    val visibility: Int,
    val likeCount: Long = 0,
    val isLiked: Boolean = false,
    val isFavorited: Boolean = false,
)
