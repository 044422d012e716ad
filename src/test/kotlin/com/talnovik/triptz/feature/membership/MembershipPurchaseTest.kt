/*
 * Calls submitPurchaseFromSheet directly, with no UI, using the container's repositories and a
 * signed-in session, and records the payment sessions it hands back. submit picks the first open
 * plan and the provider with id provider-h5. It wraps the current session owner in
 * AuthenticatedSessionAccess and runs on an unconfined scope. The test first submits with
 * canPurchase false and expects no session. It then submits with purchasing allowed and polls for
 * exactly one session. It checks the order and membership before and after the stub marks the
 * order paid.
 */
package com.talnovik.triptz.feature.membership

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The purchase from the payment sheet: a membership pay-link order, pending until paid, then the membership is active. */
@RunWith(RobolectricTestRunner::class)
class MembershipPurchaseTest {
    private val backend = BackendStub(log = {}).start()
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }
    private val phone = "13800000000"

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Both callback slots add to sessions, so a payment session handed back through either of them
     * is counted.
     */
    private fun submit(canPurchase: Boolean, sessions: MutableList<OrderPaymentSessionPreview>, errorMessage: androidx.compose.runtime.MutableState<String?>) = runBlocking {
        val plan = container.membershipRepository.getOpenPlans().first()
        val provider = container.paymentRepository.getProviders().first { it.id == "provider-h5" }
        // Captures the owner at submit time; the lambda compares its argument with the owner that
        // is current when it is called.
        val access = AuthenticatedSessionAccess(container.authSessionManager.currentOwner()) { it == container.authSessionManager.currentOwner() }
        submitPurchaseFromSheet(
            MembershipBrowseAuthority(MembershipAuthorityStatus.Authoritative, canPurchase), plan, provider,
            container.membershipRepository, false, { session, _ -> sessions += session }, access, CoroutineScope(Dispatchers.Unconfined),
            mutableStateOf(false), mutableStateOf(true), errorMessage, ApplicationProvider.getApplicationContext(), { sessions += it },
        )
    }

    @Test
    fun purchaseCreatesAPendingOrderAndPaymentActivatesTheMembership() {
        runBlocking {
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            assertTrue(container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id))
        }
        val sessions = mutableListOf<OrderPaymentSessionPreview>()
        val errorMessage = mutableStateOf<String?>(null)
        submit(canPurchase = false, sessions, errorMessage)
        // With canPurchase false, no payment session may be produced.
        assertTrue(sessions.isEmpty())

        submit(canPurchase = true, sessions, errorMessage)
        // Polls up to 100 times at 50 ms, about 5 seconds, and stops waiting once a session
        // arrives, since the purchase can finish after submit returns.
        runBlocking { repeat(100) { if (sessions.isEmpty()) kotlinx.coroutines.delay(50) } }
        assertEquals(1, sessions.size)
        val orderNo = sessions.first().paymentOrderNo
        // The order read back from the server has status value 1 while it is still unpaid.
        assertEquals(1, runBlocking { container.paymentRepository.syncOrder(orderNo) }.status.value)
        assertEquals(false, runBlocking { container.membershipRepository.getCurrentMembership() }?.isActive)

        // markPaid settles the order on the stub; the next membership read reports it active
        // without another sync call.
        backend.markPaid(orderNo)
        assertEquals(true, runBlocking { container.membershipRepository.getCurrentMembership() }?.isActive)
    }
}
