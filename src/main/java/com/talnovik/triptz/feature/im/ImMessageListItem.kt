/*
 * Holds one instant-message row as a serializable value: identifiers, send and recall times as
 * strings, attachments and a local delivery state.
 */
package com.talnovik.triptz.feature.im

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; they then become null, an empty list or
 * Sent.
 */
@Serializable
data class ImMessageListItem(
    val id: String,
    val imConversationId: String,
    val externalMessageId: String,
    val senderAccountId: String,
    val messageType: Int,
    val contentPreview: String? = null,
    val sentAtUtc: String,
    val recalledAtUtc: String? = null,
    val isMine: Boolean,
    val clientMessageId: String? = null,
    val senderUserId: String? = null,
    val attachments: List<ImMessageAttachment> = emptyList(),
    val localDeliveryState: ImLocalDeliveryState = ImLocalDeliveryState.Sent,
)
