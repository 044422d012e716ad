/*
 * Renders TriptzBottomBar with selection and publish-menu state owned by the test, so both change
 * only through the callbacks the bar invokes.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.talnovik.triptz.ui.navigation.AppTab
import com.talnovik.triptz.ui.theme.TriptzTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TriptzBottomBarTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun tabsSelectAndPublishTogglesItsMenu() {
        var publishClicks = 0
        rule.setContent {
            TriptzTheme {
                // Both pieces of state live in the test host, so the assertions below pass only if
                // the bar reports clicks through onTabSelected and onPublishClick.
                var selected by remember { mutableStateOf(AppTab.Home) }
                var menuOpen by remember { mutableStateOf(false) }
                TriptzBottomBar(
                    selectedTab = selected,
                    onTabSelected = { selected = it },
                    onPublishClick = { publishClicks++; menuOpen = !menuOpen },
                    isPublishMenuOpen = menuOpen,
                )
            }
        }
        rule.onNodeWithTag("tab-home").assertIsSelected()
        // Selecting guide must also clear home, so only one tab is selected at a time.
        rule.onNodeWithTag("tab-guide").performClick().assertIsSelected()
        rule.onNodeWithTag("tab-home").assertIsNotSelected()

        // Once the menu opens, the publish button is expected to change its content description to
        // the close-menu text, which is how the open state is observed.
        rule.onNodeWithContentDescription("发布").performClick()
        rule.onNodeWithContentDescription("关闭发布菜单").assertExists()
        // Exactly one callback per click.
        assertEquals(1, publishClicks)
    }
}
