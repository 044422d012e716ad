/*
 * Serializable request body holding message content and a client message id.
 */
package com.talnovik.triptz.feature.im

import kotlinx.serialization.Serializable

@Serializable
data class SendMyImMessageRequest(
    val content: String,
    val clientMessageId: String
)
