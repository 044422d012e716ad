/*
 * Unit checks of the payment helpers, run under Robolectric so that the application context and
 * the activities it starts can be inspected. They assert status codes and their texts, the WeChat
 * recovery link round trip and each early exit of launchPaymentAction, each against the exact
 * string the function returns.
 */
package com.talnovik.triptz.feature.payment

import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionOwner
import com.talnovik.triptz.feature.order.OrderPaymentStatusPreview
import com.talnovik.triptz.feature.paylink.OpenPaylinkNativeAction
import com.talnovik.triptz.feature.paylink.OpenPaylinkWechatAppAction
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.copy.MobileUxCopy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The payment rules: status mapping, the pay/result link and the launch branches of launchPaymentAction. */
@RunWith(RobolectricTestRunner::class)
class PaymentRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>().also { AndroidKeyStoreStandIn.install() }
    private val owner = AuthSessionOwner(1, "user-1")

    @Test
    fun statusCodesMapToPreviewAndText() {
        // Codes 1 to 6 map in order onto the six preview values, so code 4 is Closed and code 6 is
        // Unknown.
        assertEquals(
            listOf(OrderPaymentStatusPreview.Pending, OrderPaymentStatusPreview.Paying, OrderPaymentStatusPreview.Paid, OrderPaymentStatusPreview.Closed, OrderPaymentStatusPreview.Failed, OrderPaymentStatusPreview.Unknown),
            (1..6).map(::paymentStatusPreview),
        )
        // A code outside the known set, such as 9, gets the generic awaiting-confirmation text.
        assertEquals(listOf("待支付", "支付成功", "状态待确认"), listOf(1, 3, 9).map(::paymentStatusText))
    }

    @Test
    fun wechatRecoveryLinkParsesBackToOrderAndToken() {
        // An order number containing a space and an ampersand comes back intact, so the builder
        // must encode it as a query value.
        val link = buildWechatPaymentRecoveryDeepLink("PL 1&2", -2, "token-1")
        assertEquals(AuthRecoveryAction.PaymentRecovery("PL 1&2", "token-1"), AuthRecoveryAction.fromDeepLink(link))
        assertEquals(AuthRecoveryAction.PaymentRecovery("PL1", null), AuthRecoveryAction.fromDeepLink("triptz://pay/result?orderNo=PL1"))
        // Without orderNo the link is not a payment recovery at all, while a missing token only
        // leaves the token null.
        assertNull(AuthRecoveryAction.fromDeepLink("triptz://pay/result?recoveryToken=t"))
    }

    /**
     * The current lambda answers whether the session owner is still the signed-in one when the
     * launch checks it.
     */
    private fun launch(payload: String, action: OpenPaylinkNativeAction, orderNo: String? = "PL1", current: Boolean = true) =
        runBlocking { launchPaymentAction(context, payload, action, orderNo, owner) { current } }

    @Test
    fun launchBranches() {
        val none = OpenPaylinkNativeAction(kind = "none")
        assertEquals("支付订单异常，请返回重新创建订单", launch("", none, orderNo = " "))
        assertEquals("当前登录状态已变化，请返回订单中心重新打开支付订单", launch("", none, current = false))
        assertEquals(MobileUxCopy.paymentProviderUnavailable(), launch("", none))
        // No WeChat app on the device: the real SDK reports it before anything is stored.
        val wechat = OpenPaylinkWechatAppAction("wx1", "p", "prepay", "Sign=WXPay", "n", "1", "s")
        assertEquals("未检测到可用微信，请安装或更新微信后重试", launch("", OpenPaylinkNativeAction("wechat_app", wechatApp = wechat)))
        // A blank sign gets the parameter error even though no WeChat is installed, so the
        // parameters are validated before the app check.
        assertEquals("微信支付参数异常，请返回重新发起支付", launch("", OpenPaylinkNativeAction("wechat_app", wechatApp = wechat.copy(sign = " "))))
        // A pay link is opened through the system whatever the action kind.
        assertEquals("已拉起支付页面，完成后可回到这里同步结果", launch(" https://pay.example/h5/PL1 ", none))
        // The payload is trimmed before it is opened. nextStartedActivity removes the intent it
        // returns from the shadow's queue.
        assertEquals("https://pay.example/h5/PL1", shadowOf(context).nextStartedActivity.data.toString())
    }
}
