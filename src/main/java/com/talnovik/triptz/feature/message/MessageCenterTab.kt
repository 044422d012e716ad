/*
 * Lists the message center tabs, and declaration order is their display order.
 */
package com.talnovik.triptz.feature.message

/**
 * The two tabs of the message center, in their on-screen order.
 */
enum class MessageCenterTab {
    Conversations,
    Notifications,
}
