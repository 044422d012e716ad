/*
 * Shares the setup for the IM hub tests: a stub whose every request line is logged, and a
 * container pointed at it. openMessageCentre signs in and renders MessageCenterScreen with the
 * real realtime session factory. The tests then assert on request prefixes, such as the negotiate
 * POST and the GET and DELETE calls on the hub path, rather than on internal state. Each test sits
 * in its own subclass, so the shared fields and rule are built fresh for each one. Waits here
 * allow 20 seconds.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The IM hub over SignalR: a message from the peer reaches the open conversation without a reload. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class ImRealtimeSetup {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    /**
     * A thread-safe list, because the stub's log callback can append while the test's waits
     * iterate over it.
     */
    protected val requests = CopyOnWriteArrayList<String>()
    protected val backend = BackendStub(log = { requests += it }).start()
    protected val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    protected fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(20_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in [phone] and shows the message centre while [shown] holds. */
    protected fun openMessageCentre(phone: String, shown: () -> Boolean = { true }) {
        runBlocking {
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
        rule.setContent {
            TriptzTheme {
                // shown() is read during composition, so when it is backed by snapshot state,
                // turning it false removes the screen from the composition.
                if (shown()) MessageCenterScreen(
                    container.messageRepository, container.imRepository, container.imRealtimeSessionFactory,
                    container.safetyRepository, null, null, null, false, {}, {}, {},
                )
            }
        }
    }
}

class ImRealtimeTest : ImRealtimeSetup() {
    @Test
    fun peerMessageArrivesThroughTheHubIntoTheOpenConversation() {
        val phone = "13800000000"
        openMessageCentre(phone)
        waitFor(hasText("阿青向导"))
        rule.onAllNodes(hasText("阿青向导"), useUnmergedTree = true)[0].performClick()
        waitFor(hasText("你好，这是第 3 条行程说明。"))
        // The negotiate POST and then at least two GETs on the hub path must be logged before the
        // peer speaks, so the push has a live connection to reach.
        rule.waitUntil(20_000) { requests.any { it.startsWith("POST /hubs/im/negotiate") } }
        rule.waitUntil(20_000) { requests.count { it.startsWith("GET /hubs/im?") } >= 2 }
        // Baseline count of conversation fetches, taken before the push.
        val loads = requests.count { it.startsWith("GET /api/me/im/conversations/") }

        // peerSays sends a message from the peer to this phone's user through the stub.
        backend.peerSays(phone, "我们明早八点在酒店大堂集合")
        waitFor(hasText("我们明早八点在酒店大堂集合"))
        // The conversation endpoint is requested again after the push, so the new text came with a
        // fresh fetch.
        check(requests.count { it.startsWith("GET /api/me/im/conversations/") } > loads)
    }
}

/** Leaving the message centre ends its hub connection; a class of its own, as after the conversation test Compose was not idle at its start. */
class ImHubTeardownTest : ImRealtimeSetup() {
    @Test
    fun leavingTheMessageCentreEndsTheHubConnection() {
        // Snapshot state, so the shown lambda passed below triggers recomposition when this
        // changes.
        var shown by mutableStateOf(true)
        openMessageCentre("13800000000") { shown }
        // Wait for the hub GETs first so that a connection exists to be torn down.
        rule.waitUntil(20_000) { requests.count { it.startsWith("GET /hubs/im?") } >= 2 }
        shown = false
        // waitUntil alone only advances the test clock; idling lets the composition see the change and leave.
        rule.waitForIdle()
        // A DELETE on the hub path is what the stub logs when the connection is ended.
        rule.waitUntil(20_000) { requests.any { it.startsWith("DELETE /hubs/im?") } }
    }
}
