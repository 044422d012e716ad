/*
 * Drives the payment result deep link end to end. It signs in against a BackendStub, creates a
 * membership purchase, records a recovery binding for its paylink order and opens MainActivity on
 * a link that carries the order number and the binding's token. The screen first shows the order
 * as pending. The stub then marks it paid, and the sync button on the recovery screen must then
 * show success.
 */
package com.talnovik.triptz.feature.payment

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.feature.membership.CreateMembershipPurchaseRequest
import com.talnovik.triptz.feature.paylink.PaylinkProviderChannel
import com.talnovik.triptz.feature.paylink.PaylinkProviderScene
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A pay/result link read back through getRecovery and syncOrder on the payment recovery route. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PaymentRecoveryFlowTest {
    /**
     * This is set up during construction, so the base URL property is in place before the test
     * fetches the app container.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }
    private val app = ApplicationProvider.getApplicationContext<TriptzApplication>()
    private val phone = "13800000000"

    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    /**
     * Logs in through the repositories rather than the UI, using the code the stub recorded for
     * the phone. The assertion fails the test if the session manager refuses the tokens.
     */
    private fun signIn(container: AppContainer) = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        assertTrue(container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id))
    }

    @Test
    fun payResultLinkShowsPendingUntilThePaymentIsMarkedPaid() {
        val container = app.getAppContainer()
        signIn(container)
        // The purchase must exist on the backend before the link is built, because its paylink
        // order number goes into the link.
        val purchase = runBlocking {
            container.membershipRepository.createMembershipPurchase(
                CreateMembershipPurchaseRequest("plan-month", "provider-h5", PaylinkProviderScene(3), PaylinkProviderChannel(3), "req-1", null, "android"),
            )
        }
        // What a launch leaves behind: the recovery binding the link's token must match.
        val binding = PaymentRecoveryState.remember(app, purchase.paylinkOrderNo, container.authSessionManager.currentOwner()!!, PaymentLaunchChannel.Generic)!!
        // orderNo and recoveryToken travel as query parameters. setClass sends the intent straight
        // to MainActivity instead of letting the system resolve it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("triptz://pay/result?orderNo=${purchase.paylinkOrderNo}&recoveryToken=${binding.recoveryToken}"))
            .setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            tap("first-launch-privacy-accept")
            // The privacy prompt has to be accepted before the result screen can be used. Waiting
            // for the pending text shows that the first status read happened before the payment is
            // marked paid.
            waitFor(hasText("待支付", substring = true))

            backend.markPaid(purchase.paylinkOrderNo)
            tap("order-payment-result-primary")
            // The primary button leads to the recovery screen. Its sync button must then show
            // success, because the stub now reports the order paid.
            tap("order-payment-recovery-sync")
            waitFor(hasText("支付成功", substring = true))
        }
    }
}
