/*
 * Serializable comment preview record; the avatar URL and UTC creation time default to null when
 * absent.
 */
package com.talnovik.triptz.feature.home

import kotlinx.serialization.Serializable

@Serializable
data class OpenCmsCommentPreviewItem(
    val id: String,
    val userDisplayName: String,
    val userAvatarUrl: String? = null,
    val content: String,
    val createdAtUtc: String? = null,
)
