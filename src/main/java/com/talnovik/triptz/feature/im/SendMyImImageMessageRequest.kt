/*
 * Serializable request body holding a client message id and file ids.
 */
package com.talnovik.triptz.feature.im

import kotlinx.serialization.Serializable

@Serializable
data class SendMyImImageMessageRequest(
    val clientMessageId: String,
    val fileIds: List<String>
)
