/*
 * Turns an accepted read mutation into the new list and open detail, and derives the per-target
 * key the coordinator tracks state under; affected unread items become status 4 and are counted.
 */
@file:JvmName("NotificationReadMutationCoordinatorKt")

package com.talnovik.triptz.feature.message

/**
 * Applies an accepted server read mutation to the full notification list and the currently open detail.
 * [NotificationReadCommit.newlyReadCount] counts list transitions from unread to read only.
 */
internal fun reduceNotificationRead(
    notifications: List<MessageNotificationItem>,
    activeNotification: MessageNotificationItem?,
    target: NotificationReadTarget
): NotificationReadCommit {
    val affectsNotification: (MessageNotificationItem) -> Boolean = when (target) {
        NotificationReadTarget.All -> { _ -> true }
        is NotificationReadTarget.Single -> { item -> item.id == target.notificationId }
    }

    // Counted on the original list and only for unread items, so replaying the same commit yields
    // 0; e.g. All over three items with two unread gives 2.
    val newlyReadCount = notifications.count { affectsNotification(it) && it.isUnread }
    val readNotifications = notifications.map { item ->
        if (affectsNotification(item) && item.isUnread) item.copy(status = 4) else item
    }

    val changedActiveNotification = activeNotification?.let {
        if (!affectsNotification(it)) {
            it
        } else {
            // The list copy is preferred so detail and list match; a detail missing from the list
            // is marked here and not counted.
            readNotifications.firstOrNull { item -> item.id == it.id } ?: it.copy(status = 4)
        }
    }

    return NotificationReadCommit(
        notifications = readNotifications,
        activeNotification = changedActiveNotification,
        newlyReadCount = newlyReadCount
    )
}

internal fun NotificationReadTarget.requestKey(): String = when (this) {
    NotificationReadTarget.All -> "all"
    is NotificationReadTarget.Single -> "single:$notificationId"
}
