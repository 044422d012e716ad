package com.talnovik.triptz.feature.home

import kotlinx.serialization.Serializable

/**
 * Full content page; counts, lists and flags default when absent, while status and visibility are
 * required.
 */
@Serializable
data class OpenCmsContentDetail(
    val id: String,
    val title: String,
    val summary: String? = null,
    val htmlContent: String? = null,
    val originalStatement: String? = null,
    val coverUrl: String? = null,
    val gallery: List<OpenCmsContentGalleryItem> = emptyList(),
    val categoryName: String? = null,
    val tags: List<String> = emptyList(),
    val regionName: String? = null,
    val regionFullName: String? = null,
    val authorName: String,
    val authorAvatarUrl: String? = null,
    val publishedAtUtc: String,
    val viewCount: Long = 0,
    val likeCount: Long = 0,
    val favoriteCount: Long = 0,
    val commentCount: Long = 0,
    val commentPreviewItems: List<OpenCmsCommentPreviewItem> = emptyList(),
    val isLiked: Boolean = false,
    val isFavorited: Boolean = false,
    val status: Int,
    val visibility: Int,
)
