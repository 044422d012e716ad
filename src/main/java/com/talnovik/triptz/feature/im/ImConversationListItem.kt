/*
 * Holds one conversation row decoded by kotlinx.serialization, pairing provider, conversation and
 * business identifiers with optional last-message, read-state and peer display fields.
 */
package com.talnovik.triptz.feature.im

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must appear in the input or decoding fails, while absent optional fields
 * become null, zero unread or sendable.
 */
@Serializable
data class ImConversationListItem(
    val id: String,
    val providerType: Int,
    val conversationType: Int,
    val businessType: Int,
    val businessId: String,
    val externalConversationId: String,
    val clientScene: String,
    val clientToAccount: String? = null,
    val clientTeamId: String? = null,
    val lastMessagePreview: String? = null,
    val lastMessageAtUtc: String? = null,
    val lastReadAtUtc: String? = null,
    val peerDisplayName: String? = null,
    val peerAvatar: String? = null,
    val businessLabel: String? = null,
    val unreadCount: Int = 0,
    val lastReadMessageId: String? = null,
    val canSend: Boolean = true,
)
