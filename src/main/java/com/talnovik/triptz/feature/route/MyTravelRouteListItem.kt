package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

/**
 * One of the user's own or favorite routes; publishedAtUtc stays null while the route is a draft.
 */
@Serializable
data class MyTravelRouteListItem(
    val id: String,
    val name: String,
    val shareSlug: String = "",
    val description: String? = null,
    val coverUrl: String? = null,
    val regionName: String? = null,
    val regionFullName: String? = null,
    val infoTags: List<String> = emptyList(),
    val highlightTags: List<String> = emptyList(),
    val dayCount: Int = 0,
    val locationCount: Int = 0,
    val isFavorited: Boolean = false,
    val publishedAtUtc: String? = null,
)
