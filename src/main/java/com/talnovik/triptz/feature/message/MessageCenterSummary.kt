/*
 * Holds the unread counts of both message center tabs; absent fields default to zero, and
 * hasUnread is true when either count is positive.
 */
package com.talnovik.triptz.feature.message

import kotlinx.serialization.Serializable

/**
 * Unread counts for the two message center tabs; an empty summary means nothing unread.
 */
@Serializable
data class MessageCenterSummary(
    val imUnreadCount: Int = 0,
    val notificationUnreadCount: Int = 0,
) {
    val hasUnread: Boolean get() = imUnreadCount > 0 || notificationUnreadCount > 0
}
