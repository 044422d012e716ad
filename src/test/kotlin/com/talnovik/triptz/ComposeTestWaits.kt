package com.talnovik.triptz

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
