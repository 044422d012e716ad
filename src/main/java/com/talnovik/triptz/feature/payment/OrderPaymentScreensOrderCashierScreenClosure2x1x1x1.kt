/*
 * Wraps a provider refresh as a no-argument callback. Invoking it hands the repository, the
 * request guard, the coroutine scope and the three provider states to refreshProviders exactly as
 * they were given.
 */
package com.talnovik.triptz.feature.payment

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.feature.order.OrderPaymentProviderPreview
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import kotlinx.coroutines.CoroutineScope

/**
 * The repository is nullable and is passed on unchecked, because this class does no null handling
 * of its own.
 */
internal class OrderPaymentScreensOrderCashierScreenClosure2x1x1x1(
    private val paymentRepository: PaylinkRepository?,
    private val providerRequestGuard: AppLoadRequestGuard,
    private val coroutineScope: CoroutineScope,
    private val isLoadingProviders: MutableState<Boolean>,
    private val providerErrorMessage: MutableState<String?>,
    private val providers: MutableState<List<OrderPaymentProviderPreview>>,
) : () -> Unit {
    override fun invoke() {
        refreshProviders(
            paymentRepository,
            providerRequestGuard,
            coroutineScope,
            isLoadingProviders,
            providerErrorMessage,
            providers,
        )
    }
}
