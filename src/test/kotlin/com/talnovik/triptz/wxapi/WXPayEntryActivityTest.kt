/*
 * Checks how WXPayEntryActivity answers a WeChat PayResp. The test signs a user in against an
 * in-process BackendStub and remembers a recovery binding for order PL9 under that owner. It then
 * hands PayResp objects straight to onResp. Only a response whose extData equals the binding's
 * recoveryToken may start the pay/result link.
 */
package com.talnovik.triptz.wxapi

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.feature.payment.PaymentLaunchChannel
import com.talnovik.triptz.feature.payment.PaymentRecoveryState
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** WeChat's pay callback: a PayResp bound to the signed-in owner goes back into the app as the pay/result link. */
@RunWith(RobolectricTestRunner::class)
class WXPayEntryActivityTest {
    /**
     * Property initializers run in declaration order, so the stub is serving and the base URL
     * property is set before the application is fetched below. start() with no port binds a free
     * one.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }
    private val app = ApplicationProvider.getApplicationContext<TriptzApplication>()

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    @Test
    fun boundPayResponseOpensTheRecoveryLinkAndAStrangerOpensNothing() {
        val container = app.getAppContainer()
        val owner = runBlocking {
            val phone = "13800000003"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            // The stub's login answers 400 unless every required consent revision id is sent.
            // lastSmsCode is non-null only until a successful login uses the code.
            val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id)
            container.authSessionManager.currentOwner()!!
        }
        val binding = PaymentRecoveryState.remember(app, "PL9", owner, PaymentLaunchChannel.Wechat)!!
        // WeChat's own intent cannot be forged here, so the response goes to the activity as the SDK hands it.
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent()).create().get()
        activity.onResp(PayResp().apply { errCode = -2; extData = binding.recoveryToken })
        val link = shadowOf(activity).nextStartedActivity
        // The errCode -2 passes into the link unchanged, so a non-zero code still yields the link.
        assertEquals("triptz://pay/result?orderNo=PL9&recoveryToken=${binding.recoveryToken}&wechatErrCode=-2", link.dataString)
        assertEquals(app.packageName, link.`package`)

        val stranger = Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent()).create().get()
        // Even errCode 0 opens nothing when extData is not the remembered token.
        stranger.onResp(PayResp().apply { errCode = 0; extData = "not-the-token" })
        assertNull(shadowOf(stranger).nextStartedActivity)
    }
}
