package com.talnovik.triptz

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule

/**
 * Waits for a message that shows for two seconds of the test clock. Frames are advanced by hand while
 * waiting, so the wait sees the message before it goes.
 */
internal fun ComposeTestRule.waitForBriefText(text: String) {
    mainClock.autoAdvance = false
    waitUntil(10_000) {
        mainClock.advanceTimeByFrame()
        onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
    mainClock.autoAdvance = true
}

/**
 * Waits for a two-second message to go. A screen's next message can land in the same frame as the
 * old message's timer, which then clears the new one; waiting first keeps the two apart.
 */
internal fun ComposeTestRule.waitForBriefTextToGo(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

/**
 * Waits, after the test signs in under a running app, for the app's consent check to end. The
 * signed-in app shows its legal consent gate over everything until the backend, whose requests
 * [backendLog] holds, has answered the check; a tap in that time lands on the gate. The first look
 * can take seconds on a busy host, as the signed-in screens load then, hence the longer wait.
 */
internal fun ComposeTestRule.waitForConsentCheck(backendLog: List<String>) =
    waitUntil(30_000) {
        // The gate is looked up first, which also lets the app run; it asks only once it shows.
        val gateShown = onAllNodes(hasTestTag("legal-consent-gate"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        !gateShown && backendLog.any { it.startsWith("GET /api/me/legal-consents/status") }
    }
