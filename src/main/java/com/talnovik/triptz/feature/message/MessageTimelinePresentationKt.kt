/*
 * Derives the string keys the timeline uses for row identity and sender grouping.
 */
@file:JvmName("MessageTimelinePresentationKt")

package com.talnovik.triptz.feature.message

import com.talnovik.triptz.feature.im.ImMessageListItem

/**
 * A non-blank client id wins over the server id, and the prefixes keep the two id spaces apart.
 */
fun ImMessageListItem.timelineStableKey(): String = clientMessageId
    ?.takeIf { it.isNotBlank() }
    ?.let { "client:$it" }
    ?: "server:$id"

internal fun ImMessageListItem.timelineSenderKey(): String = when {
    isMine -> "mine"
    !senderUserId.isNullOrBlank() -> "peer-user:$senderUserId"
    else -> "peer-account:$senderAccountId"
}
