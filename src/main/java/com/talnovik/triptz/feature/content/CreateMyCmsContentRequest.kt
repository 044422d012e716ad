package com.talnovik.triptz.feature.content

import kotlinx.serialization.Serializable

/**
 * Only title, bodyText and submitReview are required when decoding; every other field falls back
 * to its default, such as visibility 1 and empty id lists.
 */
@Serializable
data class CreateMyCmsContentRequest(
    val title: String,
    val bodyText: String,
    val summary: String? = null,
    val coverFileId: String? = null,
    val categoryId: String? = null,
    val regionCode: String? = null,
    val visibility: Int = 1,
    val submitReview: Boolean,
    val tagIds: List<String> = emptyList(),
    val topicIds: List<String> = emptyList(),
    val assetFileIds: List<String> = emptyList(),
)
