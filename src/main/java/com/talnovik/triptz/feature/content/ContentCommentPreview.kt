/*
 * Holds one comment for display, with time and like count as strings and an optional avatar URL.
 */
package com.talnovik.triptz.feature.content

data class ContentCommentPreview(
    val id: String,
    val authorName: String,
    val content: String,
    val relativeTime: String,
    val likeCount: String,
    val avatarUrl: String? = null
)
