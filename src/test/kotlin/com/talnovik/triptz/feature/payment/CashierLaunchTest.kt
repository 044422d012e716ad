/*
 * Calls launchPaymentAction with an Alipay action from the application context. It checks both the
 * error text that comes back and that no recovery binding is left for the order afterwards.
 */
package com.talnovik.triptz.feature.payment

import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.core.auth.AuthSessionOwner
import com.talnovik.triptz.feature.paylink.OpenPaylinkAlipayAppAction
import com.talnovik.triptz.feature.paylink.OpenPaylinkNativeAction
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Alipay's launch path when it cannot reach the SDK. */
@RunWith(RobolectricTestRunner::class)
class CashierLaunchTest {
    private val app = ApplicationProvider.getApplicationContext<TriptzApplication>().also { AndroidKeyStoreStandIn.install() }

    @Test
    fun alipayRejectsAPayloadItCannotStartAndDropsTheBinding() {
        val owner = AuthSessionOwner(1, "user-1")
        // The action carries an order string, but the payload passed to the launch below is empty.
        val alipay = OpenPaylinkNativeAction("alipay_app", alipayApp = OpenPaylinkAlipayAppAction("out_trade_no=PL1"))
        // PayTask needs an Activity; the application context never reaches the SDK.
        assertEquals("支付宝支付参数异常，请返回重新发起支付", runBlocking { launchPaymentAction(app, "", alipay, "PL1", owner) { true } })
        // Consuming the binding for PL1 reports Missing, so a failed launch leaves nothing to
        // recover later.
        assertEquals(PaymentRecoveryConsumeResult.Missing, PaymentRecoveryState.consume(app, "PL1", null, owner))
    }
}
