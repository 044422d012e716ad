/*
 * Signs a user in through the repositories and renders MessageCenterScreen with a realtime factory
 * that returns null. It opens the peer's conversation, reports the peer's message and then blocks
 * the peer. Each step is confirmed in two places: on screen and in the stub's or the repository's
 * own records. The StandardTestDispatcher means the UI advances only while the waits poll, so
 * every tap is preceded by a wait for its node.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An open conversation against the backend stand-in: reporting the peer's message, blocking the peer. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ConversationSafetyTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val backend = BackendStub(log = {}).start()
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Signs in before setContent, so the screen's first loads already carry the session.
     */
    private fun openConversation() {
        runBlocking {
            val phone = "13800000000"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
        rule.setContent {
            TriptzTheme {
                MessageCenterScreen(
                    container.messageRepository, container.imRepository, { null }, container.safetyRepository,
                    null, null, null, false, {}, {}, {},
                )
            }
        }
        // Conversation rows are found by the peer's display name; the opened detail is confirmed
        // by waiting for one of its seeded messages.
        tap(hasText("阿青向导"))
        waitFor(hasText("你好，这是第 3 条行程说明。"))
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        // The same text can match several nodes, so the first match is clicked.
        rule.onAllNodes(matcher, useUnmergedTree = true)[0].performClick()
    }

    // One test: a second one in the same test JVM can start while this one's last requests still land.
    @Test
    fun peerMessageIsReportedThenThePeerIsBlocked() {
        openConversation()
        tap(hasText("举报"))
        waitFor(hasText("垃圾广告")) // submit is enabled once the reasons are in
        tap(hasTestTag("safety-report-submit"))
        // Polls the stub's recorded reports, so the request is known to have landed before the
        // assertion.
        rule.waitUntil(10_000) { backend.safetyReports().isNotEmpty() }
        // single() fails on zero reports or on more than one; the target type sent for a peer
        // message is 3.
        assertEquals(3, backend.safetyReports().single().targetType)
        waitFor(hasText("举报已提交，我们会尽快处理"))

        tap(hasTestTag("message-detail-block"))
        tap(hasText("确认拉黑"))
        // Blocking closes the conversation detail; its tag disappearing is the on-screen sign that
        // the block went through.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("message-detail")).fetchSemanticsNodes().isEmpty() }
        // The server's blocked list must hold exactly the peer's user id.
        assertEquals("service-guide-aqing", runBlocking { container.safetyRepository.getBlockedUsers() }.single().userId)
        rule.onNodeWithTag("message-center").assertExists()
    }
}
