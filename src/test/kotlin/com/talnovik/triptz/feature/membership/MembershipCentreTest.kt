package com.talnovik.triptz.feature.membership

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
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
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Buying a membership in the centre opened by the `membership` link ends in the payment flow, unpaid. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MembershipCentreTest {
    /**
     * The stub, key store and URL property are all set up in this initialiser, ahead of the rule
     * and of the first container read.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }
    private val app = ApplicationProvider.getApplicationContext<TriptzApplication>()

    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Searches the unmerged tree so tags on children merged into a clickable parent are still
     * found; times out after 10 seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the tag, then invokes the node's OnClick action directly rather than injecting a
     * touch.
     */
    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun purchaseWithWechatEndsInThePaymentFlowUnpaid() {
        val container = app.getAppContainer()
        runBlocking {
            val phone = "13800000004"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            // lastSmsCode gives the code the stub issued for this phone; the !! fails the test if
            // none was sent.
            val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id)
        }
        // setClass pins the link to this app's MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("triptz://membership")).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            // The first-launch privacy prompt has to be accepted before anything else in the
            // activity can be reached.
            tap("first-launch-privacy-accept")
            tap("membership-browse-submit")
            tap("membership-payment-provider-provider-wechat")
            tap("membership-payment-confirm")
            // No WeChat on the device: the cashier says why; recovery reads the order back, still pending.
            waitFor(hasText("未检测到可用微信", substring = true))
            tap("order-cashier-recovery")
            tap("order-payment-recovery-sync")
            waitFor(hasText("待支付", substring = true))
            // After the whole flow the membership must still be inactive, because nothing marked
            // the order paid.
            assertEquals(false, runBlocking { container.membershipRepository.getCurrentMembership() }?.isActive)
        }
    }
}
