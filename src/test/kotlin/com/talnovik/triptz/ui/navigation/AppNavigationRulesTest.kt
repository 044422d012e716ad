/*
 * Checks AppBackCoordinator's rules for back presses and AppRoutes' building and decoding of route
 * arguments. The coordinator holds state between calls, so each test builds a fresh one and feeds
 * it explicit timestamps.
 */
package com.talnovik.triptz.ui.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppNavigationRulesTest {
    @Test
    fun doubleBackOnHomeRootExitsOnlyWithinTheWindow() {
        val back = AppBackCoordinator()
        fun home(now: Long) = back.onBack(AppTab.Home, isTopLevelRoute = true, hasAppRouteHistory = false, nowMillis = now)

        // A second back 2000 ms after the prompt exits the app. After the exit, the back at 3100
        // prompts again, and the one at 5101, 2001 ms later, falls outside the window and only
        // prompts.
        assertEquals(AppBackAction.PromptExit, home(1_000))
        assertEquals(AppBackAction.ExitApp, home(3_000))
        assertEquals(AppBackAction.PromptExit, home(3_100))
        assertEquals(AppBackAction.PromptExit, home(5_101))
        // Returning to the foreground clears the window, so a back 100 ms later only prompts.
        back.onForegroundResumed()
        assertEquals(AppBackAction.PromptExit, home(5_200))
    }

    @Test
    fun otherBacksPopOrReturnHomeAndResetTheWindow() {
        val back = AppBackCoordinator()
        assertEquals(AppBackAction.PromptExit, back.onBack(AppTab.Home, true, false, 0))
        // Popping a route, or switching to the home tab from another tab, clears the window. The
        // backs at 20 and 40 ms come right after a prompt, yet they only prompt again.
        assertEquals(AppBackAction.PopAppRoute, back.onBack(AppTab.Home, false, true, 10))
        assertEquals(AppBackAction.PromptExit, back.onBack(AppTab.Home, true, false, 20))
        assertEquals(AppBackAction.SwitchToHomeTab, back.onBack(AppTab.Profile, true, false, 30))
        assertEquals(AppBackAction.PromptExit, back.onBack(AppTab.Home, true, false, 40))
    }

    @Test
    fun routeArgumentsAreEncodedAndDecodedBack() {
        // Arguments are percent-encoded, including / and +, and decode back to the original text.
        assertEquals("routes/editor/a%2Fb%20c", AppRoutes.routeEditor("a/b c"))
        assertEquals("a/b c", AppRoutes.decodeRouteId("a%2Fb%20c"))
        assertEquals("payment/recovery/P%2B1", AppRoutes.paymentRecovery("P+1"))
        assertEquals("P+1", AppRoutes.decodePaymentOrderNo("P%2B1"))
        // A blank tab is dropped, leaving the bare route, and query values are encoded as well.
        assertEquals("profile/messages", AppRoutes.messageCenter(tab = " "))
        assertEquals("profile/messages?tab=im&conversationId=c%261", AppRoutes.messageCenter(tab = "im", externalConversationId = "c&1"))
        assertTrue(AppRoutes.isTopLevelRoute("trips"))
        // trips counts as a top-level route, while TripCreate does not.
        assertFalse(AppRoutes.isTopLevelRoute(AppRoutes.TripCreate))
    }
}
