package com.talnovik.triptz.feature.home

import kotlinx.serialization.Serializable

/**
 * One card of a content list; sourceType 1 is user content (UGC). A missing status or visibility
 * stays null so the mapper can pick the default for owned or public items.
 */
@Serializable
data class OpenCmsContentListItem(
    val id: String,
    val title: String,
    val sourceType: Int,
    val summary: String? = null,
    val coverUrl: String? = null,
    val categoryName: String? = null,
    val regionName: String? = null,
    val regionFullName: String? = null,
    val authorName: String,
    val authorAvatarUrl: String? = null,
    val publishedAtUtc: String,
    val viewCount: Long = 0,
    val commentCount: Long = 0,
    val isFavorited: Boolean = false,
    val status: Int? = null,
    val visibility: Int? = null,
)
