/*
 * Launches MainActivity under Robolectric against a fresh backend stub and drives the app through
 * its tab bar, login overlay and system back. AppShellSetup starts the stub and sets the API URL
 * before the compose rule launches the activity. It reaches the app container through the
 * application and offers waitFor and tap over the unmerged semantics tree. The exit test and the
 * back-navigation test each sit in a class of their own. SystemBackTest repeats the setup so that
 * it can also record the stub's request log.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.waitForBriefText
import com.talnovik.triptz.waitForConsentCheck
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app from its launcher activity, against the backend stand-in, the way a user drives it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppShellSetup {
    protected val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    // Screen coroutines resume on the main thread, as on a device.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * A getter, usable only once the rule has launched the activity.
     */
    protected val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Searches the unmerged tree so that tags on children merged into a parent node still match.
     */
    protected fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    protected fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        // performClick sends a touch gesture, unlike the semantics click action used in the
        // feature tests.
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    /**
     * Each test here accepts the first-launch notice before touching anything else.
     */
    protected fun agreeToPrivacyNotice() = tap("first-launch-privacy-accept")
}

class AppShellTest : AppShellSetup() {
    @Test
    fun startsOnHomeWithTheFeedFromTheBackend() {
        agreeToPrivacyNotice()
        waitFor(hasText("西湖环湖慢行：一天走完苏堤白堤"))
        rule.onNodeWithTag("tab-home").assertIsSelected()
    }

    @Test
    fun loginGatedTabAsksForLoginAndSmsLoginEndsOnThatTab() {
        agreeToPrivacyNotice()
        tap("tab-trips")
        waitFor(hasTestTag("login-overlay"))

        rule.onNodeWithTag("login-phone").performTextReplacement("13800000000")
        tap("login-send-code")
        // The stub records the code it would send, so the test waits for it before typing it in.
        rule.waitUntil(10_000) { backend.lastSmsCode("13800000000") != null }
        rule.onNodeWithTag("login-code").performTextReplacement(backend.lastSmsCode("13800000000")!!)
        // Both consent boxes are ticked before the form is submitted.
        tap("login-consent-privacy-policy")
        tap("login-consent-user-service-agreement")
        tap("login-submit")

        // Waits for the session to report logged in, then for the overlay to go, before checking
        // which tab is selected.
        rule.waitUntil(10_000) { container.authSessionManager.state.value.isLoggedIn }
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("login-overlay")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("tab-trips").assertIsSelected()
    }
}

/** In a class of its own: once the activity had finished, the next test's shell in the same JVM did not get idle. */
class AppExitTest : AppShellSetup() {
    @Test
    fun doubleBackOnHomeExits() {
        agreeToPrivacyNotice()
        waitFor(hasTestTag("tab-home"))

        // Back goes through the activity's dispatcher on the UI thread, as a system back would.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForBriefText("再按一次退出应用")
        // The first back only shows the brief prompt and keeps the activity running.
        assertFalse(rule.activity.isFinishing)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing)
    }
}

/** System back takes a tab's own level first (the Profile settings drawer, a Guide sub-screen); a class of its own, as it signs in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SystemBackTest {
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * The stub's log callback appends to requests; a copy-on-write list lets entries be appended
     * while the test reads them.
     */
    private val backend = BackendStub(log = { requests += it }).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * With present = false it waits until no node matches, which checks that something has closed.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() == present }

    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun backClosesTheSettingsDrawerAndTheGuideDetailBeforeLeavingTheTab() {
        tap("first-launch-privacy-accept")
        runBlocking {
            val phone = "13800000000"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            // Signs in through the repositories, not through the login overlay.
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
        // Handed the recorded requests and waits on them before the profile tab is opened.
        rule.waitForConsentCheck(requests)
        tap("tab-profile")
        tap("profile-settings-button")
        waitFor(hasTestTag("profile-settings-drawer"))
        // Back closes the drawer while the profile tab stays selected.
        back()
        waitFor(hasTestTag("profile-settings-drawer"), present = false)
        rule.onNodeWithTag("tab-profile").assertIsSelected()

        tap("tab-guide")
        tap("guide-card-lin-westlake")
        waitFor(hasTestTag("guide-public-detail"))
        // The same holds for the guide detail opened from a card: back closes it and the guide tab
        // stays selected.
        back()
        waitFor(hasTestTag("guide-public-detail"), present = false)
        rule.onNodeWithTag("tab-guide").assertIsSelected()
    }
}
