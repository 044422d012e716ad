/*
 * Merges incoming chat messages into a loaded list and returns the result in display order. Each
 * incoming item replaces existing entries that match it, and the merged list is then deduplicated
 * and sorted with imMessageOrder.
 */
package com.talnovik.triptz.feature.im

import java.time.Instant
import java.time.OffsetDateTime

val imMessageOrder: Comparator<ImMessageListItem> = Comparator { left, right ->
  val leftInstant = left.sentAtUtc.toImInstantOrNull()
  val rightInstant = right.sentAtUtc.toImInstantOrNull()
  // Parsed instants are compared only when both timestamps parse. If either fails, the raw strings
  // are compared lexically. Ties fall back to the id.
  val compared = if (leftInstant != null && rightInstant != null) {
    leftInstant.compareTo(rightInstant)
  } else {
    left.sentAtUtc.compareTo(right.sentAtUtc)
  }
  if (compared != 0) {
    compared
  } else {
    left.id.compareTo(right.id)
  }
}

fun mergeImMessages(
  base: List<ImMessageListItem>,
  incoming: List<ImMessageListItem>,
): List<ImMessageListItem> {
  // With nothing incoming, base is returned as is: no copy and no sort.
  if (incoming.isEmpty()) return base
  val merged = base.toMutableList()
  incoming.forEach { message ->
    merged.removeAll { existing ->
      existing.id == message.id ||
        (!message.clientMessageId.isNullOrBlank() && existing.clientMessageId == message.clientMessageId)
    }
    // Every incoming message is stored as Sent, whatever its state was on arrival.
    merged += message.copy(localDeliveryState = ImLocalDeliveryState.Sent)
  }
  return merged
    // Prefer the client message id as identity, falling back to the server id.
    .distinctBy { item ->
      item.clientMessageId.takeIf { !it.isNullOrBlank() }?.let { "client:$it" } ?: "server:${item.id}"
    }
    .sortedWith(imMessageOrder)
}

private fun String.toImInstantOrNull(): Instant? =
  runCatching { Instant.parse(this) }
    .recoverCatching { OffsetDateTime.parse(this).toInstant() }
    .getOrNull()
