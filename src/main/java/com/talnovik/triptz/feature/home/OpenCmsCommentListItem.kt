package com.talnovik.triptz.feature.home

import kotlinx.serialization.Serializable

/**
 * A comment page entry; like OpenCmsCommentPreviewItem plus its like count.
 */
@Serializable
data class OpenCmsCommentListItem(
    val id: String,
    val userDisplayName: String,
    val userAvatarUrl: String? = null,
    val content: String,
    val createdAtUtc: String? = null,
    val likeCount: Long = 0,
)
