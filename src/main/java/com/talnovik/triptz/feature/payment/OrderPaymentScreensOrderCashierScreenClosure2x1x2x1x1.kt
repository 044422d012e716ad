package com.talnovik.triptz.feature.payment

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.talnovik.triptz.feature.guide.GuideInfoRow
import com.talnovik.triptz.feature.guide.GuideSecondaryButton
import com.talnovik.triptz.feature.guide.GuideTopSheetSurface
import com.talnovik.triptz.feature.order.OrderPaymentProviderPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.ui.copy.MobileUxCopy

/**
 * Renders the cashier body inside a column: an order summary card, a payment-method section driven
 * by the loading, error and provider-list states, and a result-sync section with a recovery
 * button. It only reads the mutable states and never writes them, and the recover action is
 * whatever onRecover the caller supplies. Reading each state's value inside invoke makes the
 * content recompose when that state changes.
 */
internal class OrderPaymentScreensOrderCashierScreenClosure2x1x2x1x1(
    private val session: OrderPaymentSessionPreview,
    private val isLoadingProviders: MutableState<Boolean>,
    private val providerErrorMessage: MutableState<String?>,
    private val providers: MutableState<List<OrderPaymentProviderPreview>>,
    private val onRecover: () -> Unit,
    private val paymentMessage: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    // 收银台内容：订单摘要、支付方式列表与支付结果同步区。
    @Composable
    override fun invoke(scope: ColumnScope) {
        OrderPaymentHeroCard(
            status = session.businessTypeText,
            statusHint = if (session.expireText.isBlank()) "请尽快完成支付" else "支付有效期至 ${session.expireText}",
            title = "支付前请确认订单信息",
            bodyText = "支付结果会自动同步到订单中心，完成后可返回当前订单查看恢复进度。",
        ) {
            GuideInfoRow("订单号", session.tradeOrderNo)
            GuideInfoRow("支付单号", session.paymentOrderNo)
            GuideInfoRow("应付金额", session.amountText)
        }
        GuideTopSheetSurface(
            title = "支付方式",
            subtitle = "推荐使用已绑定手机号的微信完成支付。",
        ) {
            // The loading and error checks are independent, so both notices appear together if
            // loading is true while an error message is also set.
            if (isLoadingProviders.value) {
                OrderPaymentInlineState(message = "正在同步支付渠道", testTag = "order-cashier-loading")
            }
            providerErrorMessage.value?.let { message ->
                OrderPaymentInlineState(message = message, testTag = "order-cashier-error")
            }
            // The empty notice shows only when loading has finished, no error is set and the list
            // is empty. For example, loading=false, error=null and providers=[] shows it, while
            // setting an error hides it.
            if (!isLoadingProviders.value && providerErrorMessage.value == null && providers.value.isEmpty()) {
                OrderPaymentInlineState(
                    message = MobileUxCopy.paymentChannelsEmpty(),
                    testTag = "order-cashier-empty",
                )
            }
            // Rows still render during loading or after an error if the list has items. Selection
            // follows each provider's isDefault flag, so no row or several rows may appear
            // selected.
            providers.value.forEach { provider ->
                OrderPaymentProviderRow(
                    provider = provider,
                    selected = provider.isDefault,
                )
            }
        }
        GuideTopSheetSurface(
            title = "结果同步",
            subtitle = "若回链中断，可在支付结果页和我的订单里继续恢复当前订单。",
        ) {
            // The payment message appears only when it is non-null, but the recovery button below
            // it is shown in every case.
            paymentMessage.value?.let { message ->
                OrderPaymentInlineState(
                    message = message,
                    testTag = "order-cashier-payment-message",
                )
            }
            GuideSecondaryButton(
                text = "恢复支付结果",
                onClick = onRecover,
                modifier = Modifier.fillMaxWidth(),
                testTag = "order-cashier-recovery",
            )
        }
    }
}
