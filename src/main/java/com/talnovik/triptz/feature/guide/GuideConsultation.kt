/*
 * Serializable record of four string identifiers linking a guide profile to a consultation
 * conversation.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideConsultation(
    val guideProfileId: String,
    val conversationId: String,
    val clientToAccount: String,
    val imConversationId: String,
)
