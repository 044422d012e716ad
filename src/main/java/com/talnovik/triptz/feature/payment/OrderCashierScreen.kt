/*
 * Hosts the order cashier: it loads the list of payment providers from the paylink repository,
 * starts payment for one session, and passes the resulting state to OrderPaymentCashierScreen
 * inside the billing scaffold. Provider state starts from the passed list, and a fetch replaces it
 * only when that fetch returns a non-empty result and is still the latest request. Before fetching
 * the payload, a payment launch checks the repository, the order number and the signed-in owner.
 * After the fetch, it checks the owner and the order number again. It then hands off to
 * launchFromCashier and shows the message that call returns.
 */
package com.talnovik.triptz.feature.payment

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.feature.order.OrderPaymentProviderPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.ui.copy.MobileUxCopy
import kotlinx.coroutines.launch

@Composable
fun OrderCashierScreen(
    paylinkRepository: PaylinkRepository?,
    paymentSession: OrderPaymentSessionPreview?,
    providerList: List<OrderPaymentProviderPreview> = emptyList(),
    onBack: () -> Unit = {},
    onViewOrder: (OrderPaymentSessionPreview) -> Unit = {},
    onNotifyOrder: (OrderPaymentSessionPreview) -> Unit = {},
    onSessionExpired: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sessionAccess = rememberAuthenticatedSessionAccess(
        onSessionExpired = onSessionExpired,
    )
    val providerRequestGuard = remember { AppLoadRequestGuard() }
    // The state is seeded once from providerList, and because of remember, a later change to that
    // argument does not reset it.
    var providers by remember { mutableStateOf(providerList) }
    var isLoadingProviders by remember { mutableStateOf(false) }
    var providerErrorMessage by remember { mutableStateOf<String?>(null) }
    var isLaunchingPayment by remember { mutableStateOf(false) }
    var paymentMessage by remember { mutableStateOf<String?>(null) }

    fun refreshProviders() {
        // Without a repository, the passed list stays as it is and the loading flag is never set.
        if (paylinkRepository == null) return
        // Only the most recent request may update the provider state.
        val requestId = providerRequestGuard.begin()
        scope.launch {
            isLoadingProviders = true
            providerErrorMessage = null
            try {
                val mapped = paylinkRepository.getProviders()
                    .map(OpenPaylinkProviderOption::toOrderPaymentProviderPreview)
                // An empty result keeps the previous list, such as the initial providerList, so a
                // fetch never leaves the screen with no providers.
                if (providerRequestGuard.isCurrent(requestId) && mapped.isNotEmpty()) providers = mapped
            } catch (err: Throwable) {
                // When the classifier returns null, the error is rethrown, so only classified
                // failures become a user message; the finally block still runs.
                val failure = AppLoadFailureClassifier.classify(err) ?: throw err
                if (providerRequestGuard.isCurrent(requestId)) {
                    providerErrorMessage = failure.toSafeUserMessage()
                }
            } finally {
                // Only the current request clears the flag, so a superseded request cannot hide
                // the spinner while a newer one is still loading.
                if (providerRequestGuard.isCurrent(requestId)) isLoadingProviders = false
            }
        }
    }

    fun launchPayment(session: OrderPaymentSessionPreview) {
        if (paylinkRepository == null) {
            paymentMessage = MobileUxCopy.paymentServiceUnavailable()
            return
        }
        if (session.paymentOrderNo.isBlank()) {
            paymentMessage = "支付订单异常，请返回重新创建订单"
            return
        }
        // The owner is captured here so that the check after the fetch can tell whether the login
        // changed while the request was in flight.
        val owner = sessionAccess.owner
        if (owner == null || !sessionAccess.isCurrent(owner)) {
            paymentMessage = "当前登录状态已变化，请返回订单中心重新打开支付订单"
            return
        }
        // This check comes after the validations, so taps with invalid input still produce a
        // message.
        if (isLaunchingPayment) return
        scope.launch {
            isLaunchingPayment = true
            paymentMessage = null
            // runCatching catches every throwable. An unclassified failure leaves paymentMessage
            // null, so no text is shown.
            runCatching { paylinkRepository.getPayload(session.paymentOrderNo) }
                .onFailure { err ->
                    paymentMessage = AppLoadFailureClassifier.classify(err)?.toSafeUserMessage()
                }
                .onSuccess { payload ->
                    if (!sessionAccess.isCurrent(owner)) {
                        paymentMessage = "当前登录状态已变化，请返回订单中心重新打开支付订单"
                        return@onSuccess
                    }
                    // Both sides are trimmed before comparing, so "A1 " and "A1" count as the same
                    // order.
                    if (payload.orderNo.trim() != session.paymentOrderNo.trim()) {
                        paymentMessage = "支付订单异常，请返回重新创建订单"
                        return@onSuccess
                    }
                    // The owner and the isCurrent check are passed along, so launchFromCashier can
                    // verify the session itself.
                    paymentMessage = launchFromCashier(
                        payload = payload,
                        context = context,
                        owner = owner,
                        isCurrentOwner = sessionAccess.isCurrent,
                    )
                }
            // This runs after either branch, because return@onSuccess only leaves the lambda, not
            // the coroutine.
            isLaunchingPayment = false
        }
    }

    // The effect is keyed on the repository, so passing a different instance triggers a new fetch.
    LaunchedEffect(paylinkRepository) {
        refreshProviders()
    }

    MobileUxScaffold(
        currentRoute = MobileRoute.OrderList,
        currentTab = MobileUxTabKindId.Billing,
    ) { innerPadding ->
        OrderPaymentCashierScreen(
            modifier = Modifier.padding(innerPadding),
            paymentSession = paymentSession,
            providers = providers,
            isLoadingProviders = isLoadingProviders,
            providerErrorMessage = providerErrorMessage,
            isLaunchingPayment = isLaunchingPayment,
            paymentMessage = paymentMessage,
            onLaunchPayment = ::launchPayment,
            onViewOrder = onViewOrder,
            onNotifyOrder = onNotifyOrder,
            onBack = onBack,
            onRefreshProviders = ::refreshProviders,
        )
    }
}
