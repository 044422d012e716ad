/*
 * Builds the rendered chat timeline from raw messages. It sorts them with imMessageOrder and emits
 * a DayDivider whenever the local day changes. It also marks each MessageRow's place in a run of
 * consecutive messages from one sender on one day. Day keys and labels come from
 * MessageTimeFormatter, while sender and row keys come from the extension functions.
 */
package com.talnovik.triptz.feature.message

import com.talnovik.triptz.feature.im.ImMessageListItem
import com.talnovik.triptz.feature.im.imMessageOrder
import java.time.Instant

object MessageTimelinePresentation {
    fun build(
        messages: List<ImMessageListItem>,
        now: Instant = Instant.now()
    ): List<MessageTimelineItem> {
        if (messages.isEmpty()) {
            return emptyList()
        }

        val ordered = messages.sortedWith(imMessageOrder)
        val items = mutableListOf<MessageTimelineItem>()
        var currentDayKey: String? = null

        ordered.forEachIndexed { index, message ->
            val stableKey = message.timelineStableKey()
            val localDay = MessageTimeFormatter.dayKey(message.sentAtUtc)
            // A message whose timestamp cannot be parsed gets a key built from its own stableKey,
            // so it opens its own divider with the unknown-date label.
            val dayKey = localDay?.toString() ?: "unknown:$stableKey"
            if (dayKey != currentDayKey) {
                items += MessageTimelineItem.DayDivider(
                    stableKey = "day:$dayKey",
                    label = MessageTimeFormatter.formatDayDivider(message.sentAtUtc, now)
                )
                currentDayKey = dayKey
            }

            val previous = ordered.getOrNull(index - 1)
            val next = ordered.getOrNull(index + 1)
            // Example: three same-day messages from one peer get start/end flags of true/false,
            // false/false and false/true.
            items += MessageTimelineItem.MessageRow(
                stableKey = stableKey,
                message = message,
                isGroupStart = previous == null || !canJoin(previous, message),
                isGroupEnd = next == null || !canJoin(message, next)
            )
        }

        return items
    }

    private fun canJoin(previous: ImMessageListItem, current: ImMessageListItem): Boolean {
        if (previous.timelineSenderKey() != current.timelineSenderKey()) {
            return false
        }
        if (MessageTimeFormatter.dayKey(previous.sentAtUtc) != MessageTimeFormatter.dayKey(current.sentAtUtc)) {
            return false
        }
        return true
    }
}
