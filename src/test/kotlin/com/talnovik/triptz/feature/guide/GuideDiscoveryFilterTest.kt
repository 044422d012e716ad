/*
 * Opens MainActivity against a BackendStub and checks that the guide list's tag chips, price bands
 * and keyword search each narrow the shown cards. Each step waits for one card to leave and
 * another to appear, so the list has really reloaded before the next filter is applied. The tall
 * screen set by Config keeps the lazy list's cards composed, so their tags can be found. The URL
 * property is set when the backend starts and cleared in stop.
 */
package com.talnovik.triptz.feature.guide

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Guide discovery against the backend stand-in: tag chips, price bands and keyword narrow the list. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// A tall screen keeps every guide card of the lazy list composed.
@Config(qualifiers = "w400dp-h2000dp")
class GuideDiscoveryFilterTest {
    /**
     * Runs while the instance is built, before any activity is launched, so the app's container
     * finds the backend's URL.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Succeeds once at least one unmerged node matches, within 10 seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The reverse of waitFor: succeeds once no node matches, within 10 seconds.
     */
    private fun waitGone(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    /**
     * performClick sends a real touch, so with scroll set the chip is first scrolled into view
     * inside its scrollable row.
     */
    private fun tap(tag: String, scroll: Boolean = false) {
        waitFor(hasTestTag(tag))
        if (scroll) rule.onNodeWithTag(tag, useUnmergedTree = true).performScrollTo()
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    /**
     * With a link, the intent becomes an ACTION_VIEW for that URI. The privacy prompt is always
     * accepted right after launch.
     */
    private fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        return ActivityScenario.launch<MainActivity>(intent).also { tap("first-launch-privacy-accept") }
    }

    @Test
    fun tagPriceAndKeywordFiltersNarrowTheGuideList() {
        // Both seeded cards must be shown before filtering, otherwise the waitGone checks below
        // would prove nothing.
        launch().use {
            tap("tab-guide")
            waitFor(hasTestTag("guide-card-lin-westlake"))
            waitFor(hasTestTag("guide-card-wang-food"))

            // Tag chip 3 hides lin-westlake and brings up chen-hiking.
            tap("guide-filter-3", scroll = true) // 徒步
            waitGone(hasTestTag("guide-card-lin-westlake"))
            waitFor(hasTestTag("guide-card-chen-hiking"))

            // Chip 0, then price band 3: wang-food shows and chen-hiking goes.
            tap("guide-filter-0", scroll = true)
            tap("guide-price-3", scroll = true) // 600元以上
            waitFor(hasTestTag("guide-card-wang-food"))
            waitGone(hasTestTag("guide-card-chen-hiking"))

            tap("guide-price-0", scroll = true)
            // The keyword is typed into the merged search node and applies only after the submit
            // tap.
            rule.onNodeWithTag("guide-search-input").performTextReplacement("西湖")
            tap("guide-search-submit")
            // Only lin-westlake should remain, and wang-food must be gone first.
            waitGone(hasTestTag("guide-card-wang-food"))
            waitFor(hasTestTag("guide-card-lin-westlake"))
        }
    }
}
