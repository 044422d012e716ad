/*
 * Runs the whole app through MainActivity against a BackendStub. The flow is: tap 先沟通 on a guide's
 * detail, open the consultation chat, send one message, then confirm the backend's conversation
 * preview shows it. The test takes the application's own AppContainer, so signing in through its
 * repositories before launch is exactly what the activity sees. The privacy prompt must be
 * accepted before any other tap.
 */
package com.talnovik.triptz.feature.guide

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.annotation.Config

/** 先沟通 on a guide's detail: the consultation's chat opens in the message centre and takes a message. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class GuideConsultationChatTest {
    /**
     * The `also` block runs before container is initialised, so the keystore install and the URL
     * property are in place when the application's container is first fetched.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }
    /**
     * This is the container the running app uses, shared with the activity, not a separate copy.
     */
    private val container = ApplicationProvider.getApplicationContext<TriptzApplication>().getAppContainer()

    /**
     * An empty compose rule launches nothing. ActivityScenario starts the activity, and the rule
     * then finds its compose hierarchy.
     */
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Waits up to 10 seconds for any match in the unmerged tree, failing the test on timeout.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks through the OnClick semantics action once the tag appears. The tag must match exactly
     * one node.
     */
    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun consultationOpensItsChatInTheMessageCentre() {
        // Signing in before launch means the app starts with a session already in place.
        runBlocking {
            val phone = "13800000003"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id)
        }
        // `use` closes the scenario when the block ends, even if a step fails.
        ActivityScenario.launch<MainActivity>(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)).use {
            tap("first-launch-privacy-accept")
            tap("tab-guide")
            tap("guide-card-lin-westlake")
            tap("guide-detail-consult")
            waitFor(hasText("咨询会话已建立"))
            tap("guide-conversation-open-chat")
            // Both matchers must hold on one node: the message title showing the guide's name.
            waitFor(hasTestTag("message-detail-title") and hasText("林向导"))
            waitFor(hasTestTag("message-composer-input"))
            rule.onNodeWithTag("message-composer-input", useUnmergedTree = true).performTextReplacement("周六上午可以带我们走北山街吗？")
            tap("message-composer-send")
            // The backend is polled through the repository until a consultation conversation's
            // last preview equals the sent text, or 10 seconds pass.
            rule.waitUntil(10_000) {
                runBlocking { container.imRepository.getMyImConversations() }.items
                    .any { it.id.startsWith("im-consult-lin-westlake") && it.lastMessagePreview == "周六上午可以带我们走北山街吗？" }
            }
        }
    }
}
