/*
 * Holds the outcome of applying a committed read mutation locally.
 */
package com.talnovik.triptz.feature.message

internal data class NotificationReadCommit(
    val notifications: List<MessageNotificationItem>,
    val activeNotification: MessageNotificationItem?,
    val newlyReadCount: Int
)
