/*
 * Holds no navigation state of its own. The caller keeps the current destination and rebuilds this
 * flow whenever a callback hands it a new one. Each screen's callbacks only emit the next
 * destination, so the screens form a loop. Recovery's refresh result opens the Result screen. From
 * Result, an unfinished status goes back to Recovery, which allows repeated retries.
 */
package com.talnovik.triptz.feature.payment

import androidx.compose.runtime.Composable
import com.talnovik.triptz.feature.order.OrderPaymentResultPreview
import com.talnovik.triptz.feature.order.OrderPaymentStatusPreview
import com.talnovik.triptz.feature.paylink.PaylinkRepository

// Payment flow entry point; routes between the cashier, result and recovery screens.
@Composable
fun OrderPaymentFlow(
    repository: PaylinkRepository? = null,
    destination: OrderPaymentDestination,
    onDestinationChange: (OrderPaymentDestination?) -> Unit,
    onBackToOrders: () -> Unit,
) {
    // Leaving the cashier clears the destination by passing null. Recovery the cashier requests is
    // always mapped to recovery for the same session.
    when (destination) {
        is OrderPaymentDestination.Cashier -> OrderCashierScreen(
            repository = repository,
            preview = destination.session,
            paymentMessage = destination.message,
            onBack = { onDestinationChange(null) },
            onRecover = {
                onDestinationChange(OrderPaymentDestination.Recovery(destination.session))
            },
        )

        is OrderPaymentDestination.Result -> OrderPaymentResultScreen(
            result = destination.result,
            onBackToOrders = onBackToOrders,
            onPrimary = {
                when (destination.result.status) {
                    // Every status other than Paid and Closed counts as unfinished, so the primary
                    // action reopens recovery.
                    OrderPaymentStatusPreview.Pending,
                    OrderPaymentStatusPreview.Paying,
                    OrderPaymentStatusPreview.Failed,
                    OrderPaymentStatusPreview.Unknown -> {
                        // The Result destination carries no session, so the recovery session is
                        // derived from the result itself.
                        onDestinationChange(
                            OrderPaymentDestination.Recovery(
                                session = destination.result.toRecoverySession(),
                            ),
                        )
                    }

                    // These are treated as final outcomes, so the primary action leaves the
                    // payment flow entirely.
                    OrderPaymentStatusPreview.Paid,
                    OrderPaymentStatusPreview.Closed -> onBackToOrders()
                }
            },
        )

        is OrderPaymentDestination.Recovery -> OrderPaymentRecoveryScreen(
            repository = repository,
            preview = destination.session,
            onBackToOrders = onBackToOrders,
            onRefresh = { result ->
                onDestinationChange(OrderPaymentDestination.Result(result))
            },
        )
    }
}
