/*
 * Launches MainActivity with a guide share deep link, then waits for the public detail to show its
 * service duration, a package, a review and the availability prompt. Each check is a wait, not an
 * immediate assert, because the detail loads from a BackendStub after launch. The URL property is
 * set when the backend starts and cleared in stop.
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

/** A guide share link opens the public detail: service info, packages, reviews, availability. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GuideDiscoveryTest {
    /**
     * Runs before launch, so the app's container is built against this backend.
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

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks with a real touch. With scroll set, the node is first brought on screen.
     */
    private fun tap(tag: String, scroll: Boolean = false) {
        waitFor(hasTestTag(tag))
        if (scroll) rule.onNodeWithTag(tag, useUnmergedTree = true).performScrollTo()
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    /**
     * A link turns the intent into an ACTION_VIEW with that URI as its data. The privacy prompt is
     * accepted right after launch either way.
     */
    private fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        return ActivityScenario.launch<MainActivity>(intent).also { tap("first-launch-privacy-accept") }
    }

    @Test
    fun guideShareLinkOpensThePublicDetailWithPackagesAndReviews() {
        // The share link opens the guide's public detail directly, not through the list.
        launch("triptz://share/guides/lin-westlake").use {
            waitFor(hasTestTag("guide-public-detail"))
            waitFor(hasText("2-6 小时"))
            // The tag carries the package's id as the backend serves it.
            waitFor(hasTestTag("guide-detail-package-7b1d0c2e-0000-4000-8000-000000000001"))
            waitFor(hasText("讲解细致，拍照也很好看。"))
            // No time slot is chosen yet, so the availability section asks for one.
            waitFor(hasText("请选择时段"))
        }
    }
}
