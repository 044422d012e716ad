/*
 * Serializable data holder for a created comment's id, numeric status and review-visibility flag.
 */
package com.talnovik.triptz.feature.content

import kotlinx.serialization.Serializable

@Serializable
data class CreateCmsContentCommentResult(
    val id: String,
    val status: Int,
    val visibleAfterReview: Boolean,
)
