/*
 * Serializable request body that carries only the text of a comment.
 */
package com.talnovik.triptz.feature.content

import kotlinx.serialization.Serializable

@Serializable
data class CreateCmsContentCommentRequest(
    val content: String,
)
