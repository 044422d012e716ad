/*
 * Renders PublishOverlay alone inside TriptzTheme. It checks that each of the three actions calls
 * its own callback, that the passed message is shown, and that a click on the backdrop dismisses
 * the overlay.
 */
package com.talnovik.triptz.feature.publish

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.talnovik.triptz.ui.theme.TriptzTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublishOverlayTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun actionsReachTheirTargetsAndTheBackdropDismisses() {
        // Every callback appends a label here, so the final assertion checks both that each
        // callback fired and the order in which they fired.
        val clicks = mutableListOf<String>()
        rule.setContent {
            TriptzTheme {
                PublishOverlay(
                    message = "创建路线草稿失败",
                    onDismiss = { clicks += "dismiss" },
                    onCreateContent = { clicks += "content" },
                    onCreateRoute = { clicks += "route" },
                    onCreateTrip = { clicks += "trip" },
                )
            }
        }
        rule.onNodeWithTag("publish-content-action").performClick()
        rule.onNodeWithTag("publish-route-action").performClick()
        rule.onNodeWithTag("publish-trip-action").performClick()
        rule.onNodeWithText("创建路线草稿失败").assertExists()
        // A click ten pixels in from the overlay's top-left corner is expected to land on the
        // backdrop, not on an action, so dismiss is recorded last.
        rule.onNodeWithTag("publish-overlay").performTouchInput { click(Offset(10f, 10f)) }

        assertEquals(listOf("content", "route", "trip", "dismiss"), clicks)
    }
}
