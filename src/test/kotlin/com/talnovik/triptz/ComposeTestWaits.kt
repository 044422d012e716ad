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
