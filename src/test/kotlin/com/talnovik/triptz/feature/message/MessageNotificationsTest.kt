/*
 * Both classes launch MainActivity through createAndroidComposeRule and drive it through the
 * first-launch prompt, the Profile tab and the message centre. The user is signed in through the
 * repositories after the activity is up. This works because the container is read from the running
 * activity's application, so the UI and the test share its session. The notification test checks
 * the server's unread count after each action, and the search test checks which state the list
 * ends on.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The message centre's notifications, opened from the Profile tab against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MessageNotificationsTest {
    /**
     * This also-block runs before the rule is initialised, so the URL property exists before the
     * rule launches the activity.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * A getter, not a stored field: rule.activity is only available once the rule has launched the
     * activity, after construction.
     */
    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Waits up to 10 seconds for the matcher in the unmerged tree, then invokes OnClick on the
     * first matching node.
     */
    private fun tap(matcher: SemanticsMatcher) {
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Reads the unread count from the server on each call, so the waits below poll real state.
     */
    private fun unread() = runBlocking { container.messageRepository.getSummary() }.notificationUnreadCount

    @Test
    fun openingANotificationReadsItAndMarkAllReadsTheRest() {
        // The privacy prompt is accepted before signing in, because the activity is already
        // running when the test starts.
        tap(hasTestTag("first-launch-privacy-accept"))
        runBlocking {
            val phone = "13800000000"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }

        tap(hasTestTag("tab-profile"))
        tap(hasTestTag("profile-message-button"))
        tap(hasTestTag("message-tab-notifications"))
        tap(hasText("欢迎来到 Triptz"))
        // Opening the notification marks it read; the server's unread count must then reach 1.
        rule.waitUntil(10_000) { unread() == 1 }
        // Dismisses the opened notification so the list and its mark-all-read button are reachable
        // again.
        tap(hasText("知道了"))

        tap(hasTestTag("message-mark-all-read"))
        // Mark-all-read clears the remaining unread notification, bringing the count to 0.
        rule.waitUntil(10_000) { unread() == 0 }
        // assertIsNotEnabled throws until the button disables, and runCatching turns that into a
        // condition waitUntil can poll.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithTag("message-mark-all-read").assertIsNotEnabled() }.isSuccess }
    }
}

/** A search that finds no conversation ends on the empty state, not the loading one; a class of its own, as it signs in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MessageCenterEmptyListTest {
    private val backend = BackendStub(log = {}).start().also {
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

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun searchWithNoMatchShowsTheEmptyState() {
        // Same launch and sign-in path as the notification test, with each wait and click written
        // out.
        waitFor(hasTestTag("first-launch-privacy-accept"))
        rule.onNodeWithTag("first-launch-privacy-accept").performSemanticsAction(SemanticsActions.OnClick)
        runBlocking {
            val phone = "13800000000"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
        waitFor(hasTestTag("tab-profile"))
        rule.onNodeWithTag("tab-profile").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasTestTag("profile-message-button"))
        rule.onNodeWithTag("profile-message-button").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasTestTag("message-search-field"))
        // performTextReplacement replaces the field's whole content with a query that no
        // conversation matches.
        rule.onNodeWithTag("message-search-field").performTextReplacement("不存在的会话")
        waitFor(hasTestTag("message-center-search-empty"))
        // Checked once the empty state is shown: the loading indicator must not still be present
        // alongside it.
        rule.onNodeWithTag("message-center-loading").assertDoesNotExist()
    }
}
