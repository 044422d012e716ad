package com.talnovik.triptz.feature.message

import com.talnovik.triptz.feature.im.ImMessageListItem

/**
 * Timeline rows are either day headers or messages flagged as the start or end of a same-sender
 * run, and each row carries a stableKey for list identity.
 */
sealed interface MessageTimelineItem {
    val stableKey: String

    data class DayDivider(
        override val stableKey: String,
        val label: String
    ) : MessageTimelineItem

    data class MessageRow(
        override val stableKey: String,
        val message: ImMessageListItem,
        val isGroupStart: Boolean,
        val isGroupEnd: Boolean
    ) : MessageTimelineItem
}
