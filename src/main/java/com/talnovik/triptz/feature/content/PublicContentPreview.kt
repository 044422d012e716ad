/*
 * Holds everything a screen needs to show one piece of public content: text, author, comments,
 * tags, cover gradient colours, optional image URLs, interaction counts and edit state, in one
 * immutable value.
 */
package com.talnovik.triptz.feature.content

import androidx.compose.ui.graphics.Color

/**
 * The default detailSource is built from this instance's own id, so only callers using a different
 * source must pass one. Counts are kept twice, as display strings and as Long values.
 */
data class PublicContentPreview(
    val id: String,
    val kind: PublicContentKind,
    val title: String,
    val subtitle: String,
    val category: String,
    val publishedText: String,
    val author: ContentAuthorPreview,
    val summary: String,
    val regionName: String,
    val tags: List<String>,
    val paragraphs: List<String>,
    val comments: List<ContentCommentPreview>,
    val likeCount: String,
    val favoriteCount: String,
    val commentCount: String,
    val coverStart: Color,
    val coverEnd: Color,
    val tall: Boolean,
    val galleryCount: Int = 1,
    val coverUrl: String? = null,
    val galleryUrls: List<String> = emptyList(),
    val authorAvatarUrl: String? = null,
    val isFavorited: Boolean = false,
    val isLiked: Boolean = false,
    val likeCountValue: Long = 0,
    val favoriteCountValue: Long = 0,
    val interactionCountsLoaded: Boolean = false,
    val bodyHtml: String? = null,
    val sourceTip: String? = null,
    val detailSource: ContentDetailSource = ContentDetailSource.Public(id),
    val status: Int = 5,
    val visibility: Int = 1,
    val canEdit: Boolean = false,
)
