/*
 * Maps route tab arguments to MessageCenterTab: both "notifications" and "Notification" select
 * Notifications, while "im" and null fall back to Conversations.
 */
package com.talnovik.triptz.feature.message

import org.junit.Assert.assertEquals
import org.junit.Test

/** How the message center reads the route's tab argument. */
class MessageCenterRulesTest {
    @Test
    fun routeTabArgumentPicksTheTab() {
        assertEquals(MessageCenterTab.Notifications, messageCenterTabFor("notifications"))
        assertEquals(MessageCenterTab.Notifications, messageCenterTabFor("Notification"))
        assertEquals(MessageCenterTab.Conversations, messageCenterTabFor("im"))
        assertEquals(MessageCenterTab.Conversations, messageCenterTabFor(null))
    }
}
