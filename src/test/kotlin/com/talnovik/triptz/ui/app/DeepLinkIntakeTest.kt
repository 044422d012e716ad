/*
 * Launches MainActivity with ACTION_VIEW intents for app-scheme links and checks where the shell
 * lands. A signed-in-only link asks for login, a shared content link opens that content's detail,
 * and a pay result link without its token shows a message until it is dismissed. Each class starts
 * its own backend stub and sets the base URL property while the instance is built, then launches
 * its own ActivityScenario, which the empty compose rule attaches to. Each test accepts the
 * first-launch privacy notice before the link's screen appears.
 */
package com.talnovik.triptz.ui.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A deep link in the launch intent, read through AuthRecoveryAction.fromDeepLink by the shell. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DeepLinkIntakeTest {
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

    @Test
    fun signedInOnlyLinkAsksForLoginFirst() {
        // setClass targets MainActivity directly, so the intent reaches it without intent
        // resolution.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("triptz://orders"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            // Without useUnmergedTree, these waits match on the merged tree.
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("first-launch-privacy-accept")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("first-launch-privacy-accept").performClick()
            // No session exists in this test, so the orders link must stop at the login overlay.
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("login-overlay")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}

/** A shared content link opens that content's detail over Home; a class of its own, as it loads the detail. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContentShareLinkTest {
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

    @Test
    fun shareContentLinkOpensThatContentsDetail() {
        // The shell turns this path into that content's detail. The test waits for comment text
        // that only this content's detail carries.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("triptz://share/cms/contents/8f3c2a10-5b7e-4c1d-9a20-000000000001"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("first-launch-privacy-accept")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("first-launch-privacy-accept").performClick()
            // The detail's comment preview comes from the content's detail, not from a feed card.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("苏堤早上骑车也很舒服。"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            // Checked once, after the comment text appears, that the detail container is present.
            rule.onNodeWithTag("public-content-detail").assertExists()
        }
    }
}

/** A pay/result link this login cannot reopen says so in the shell until dismissed; a class of its own, as it signs in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PayResultLinkTest {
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

    @Test
    fun payResultLinkWithoutItsTokenShowsTheMessageUntilDismissed() {
        // Signs in before the launch, so the activity starts with the session already set.
        val container = ApplicationProvider.getApplicationContext<TriptzApplication>().getAppContainer()
        runBlocking {
            container.authRepository.sendSmsCode("13800000000")
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login("13800000000", backend.lastSmsCode("13800000000")!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
        // The link carries only an order number and no token, so this signed-in session cannot
        // reopen the payment and gets the message instead.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("triptz://pay/result?orderNo=PL000001"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("first-launch-privacy-accept")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("first-launch-privacy-accept").performClick()
            val message = hasText("当前登录状态已变化，请从订单中心重新打开支付订单")
            rule.waitUntil(10_000) { rule.onAllNodes(message).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("payment-recovery-security-prompt-dismiss").performClick()
            // Dismissing must remove the message. The wait fails after 10 000 ms if the message
            // stays.
            rule.waitUntil(10_000) { rule.onAllNodes(message).fetchSemanticsNodes().isEmpty() }
        }
    }
}
