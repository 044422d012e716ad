/*
 * Renders the cashier's two docked buttons and runs the payment launch behind the primary one.
 * launchPayment first checks the repository, a non-blank order number and the current owner. It
 * then fetches the payload with getPayload in the caller's scope, rechecks the owner, compares
 * order numbers, and hands the payload to launchFromCashier with the context and owner. Every
 * outcome is reported only through paymentMessage, and isLaunchingPayment drives both the button's
 * label and its enabled state.
 */
package com.talnovik.triptz.feature.payment

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.feature.guide.GuidePrimaryButton
import com.talnovik.triptz.feature.guide.GuideSecondaryButton
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.ui.copy.MobileUxCopy
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The cashier's bottom dock: leave, or fetch this session's payload and launch payment with it.
 */
internal class OrderPaymentScreensOrderCashierScreenClosure2x1x3(
    private val onBack: () -> Unit,
    private val isLaunchingPayment: MutableState<Boolean>,
    private val repository: PaylinkRepository?,
    private val paymentMessage: MutableState<String?>,
    private val session: OrderPaymentSessionPreview,
    private val sessionAccess: AuthenticatedSessionAccess,
    private val scope: CoroutineScope,
    private val context: Context,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) {
            GuideSecondaryButton(
                text = "返回",
                testTag = "order-cashier-back",
                onClick = onBack,
                modifier = Modifier.weight(1f),
            )
            // Reading isLaunchingPayment.value during composition makes the button recompose when
            // the coroutine changes the flag, switching its label and enabled state together.
            GuidePrimaryButton(
                text = if (isLaunchingPayment.value) "正在拉起支付" else "立即支付",
                testTag = "order-cashier-pay",
                onClick = ::launchPayment,
                modifier = Modifier.weight(1f),
                enabled = !isLaunchingPayment.value,
            )
        }
    }

    /**
     * Each early return sets paymentMessage and leaves isLaunchingPayment false, so the button
     * stays usable after a rejected tap.
     */
    private fun launchPayment() {
        if (repository == null) {
            paymentMessage.value = MobileUxCopy.paymentServiceUnavailable()
            return
        }
        // A blank number such as a single space is caught here, before any network call. It shares
        // its message with the order-number mismatch check further down.
        if (session.paymentOrderNo.isBlank()) {
            paymentMessage.value = "支付订单异常，请返回重新创建订单"
            return
        }
        // owner is captured once and reused both for the check after getPayload and for
        // launchFromCashier, so the launch stays tied to the session that tapped.
        val owner = sessionAccess.owner
        if (owner == null || !sessionAccess.isCurrent(owner)) {
            paymentMessage.value = "当前登录状态已变化，请返回订单中心重新打开支付订单"
            return
        }
        // A second tap while a launch is running is ignored; the flag is only cleared once the
        // coroutine finishes.
        if (isLaunchingPayment.value) return
        scope.launch {
            isLaunchingPayment.value = true
            paymentMessage.value = null
            // Only one of the two branches runs for a given result. When classify returns null,
            // paymentMessage ends up null, the same as at the start of the attempt.
            runCatching { repository.getPayload(session.paymentOrderNo) }
                .onFailure { err ->
                    paymentMessage.value = AppLoadFailureClassifier.classify(err)?.toSafeUserMessage()
                }
                .onSuccess { payload ->
                    if (!sessionAccess.isCurrent(owner)) {
                        paymentMessage.value = "当前登录状态已变化，请返回订单中心重新打开支付订单"
                        return@onSuccess
                    }
                    // Both order numbers are trimmed before comparing, so whitespace alone does
                    // not reject a payload that belongs to this session.
                    if (payload.orderNo.trim() != session.paymentOrderNo.trim()) {
                        paymentMessage.value = "支付订单异常，请返回重新创建订单"
                        return@onSuccess
                    }
                    // Whatever launchFromCashier returns becomes the message, so a null return
                    // leaves it cleared. It is passed the captured owner and the isCurrent check
                    // itself, not just a result computed here.
                    paymentMessage.value = payload.launchFromCashier(
                        context = context,
                        owner = owner,
                        isOwnerCurrent = sessionAccess.isCurrent,
                    )
                }
            // This is reached after both failure and success, so the button is unlocked even when
            // a message was set.
            isLaunchingPayment.value = false
        }
    }
}
