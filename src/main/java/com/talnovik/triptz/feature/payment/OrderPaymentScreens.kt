package com.talnovik.triptz.feature.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.feature.order.OrderPaymentResultPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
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
    // In the cashier, paying clears the destination by passing null. Any destination change the
    // cashier requests is always mapped to recovery for the same session, whatever argument it
    // passes.
    when (destination) {
        is OrderPaymentDestination.Cashier -> OrderCashierScreen(
            repository = repository,
            preview = destination.session,
            onPay = { onDestinationChange(null) },
            onDestinationChange = {
                onDestinationChange(OrderPaymentDestination.Recovery(destination.session))
            },
        )

        is OrderPaymentDestination.Result -> OrderPaymentResultScreen(
            result = destination.result,
            onBackToOrders = onBackToOrders,
            onPrimary = {
                when (destination.result.status) {
                    OrderPaymentStatusPreview.Pending,
                    OrderPaymentStatusPreview.Paying,
                    OrderPaymentStatusPreview.Failed,
                    OrderPaymentStatusPreview.Unknown -> {
                        // Pending, Paying, Failed and Unknown all go to recovery. The new session
                        // carries the result's current status, so the recovery screen starts from
                        // the last known state.
                        onDestinationChange(
                            OrderPaymentDestination.Recovery(
                                session = destination.result.toRecoverySession(),
                            ),
                        )
                    }

                    // Paid and Closed are final states, so the primary action leaves the flow
                    // instead of retrying.
                    OrderPaymentStatusPreview.Paid,
                    OrderPaymentStatusPreview.Closed -> onBackToOrders()
                }
            },
        )

        is OrderPaymentDestination.Recovery -> OrderPaymentRecoveryScreen(
            repository = repository,
            preview = destination.session,
            onBackToOrders = onBackToOrders,
            onResult = { result ->
                onDestinationChange(OrderPaymentDestination.Result(result))
            },
        )
    }
}

/**
 * Renders a centered status card with an icon, label, amount and a single full-width action. The
 * label, body and action texts are all chosen from result.status.
 */
@Composable
private fun OrderPaymentResultScreen(
    result: OrderPaymentResultPreview,
    onBackToOrders: () -> Unit,
    onPrimary: () -> Unit,
) {
    val tokens = LocalTriptzTokens.current
    // Pending and Paying share one label but keep separate body texts.
    val statusLabel = when (result.status) {
        OrderPaymentStatusPreview.Paid -> "Paid"
        OrderPaymentStatusPreview.Pending,
        OrderPaymentStatusPreview.Paying -> "Pending"

        OrderPaymentStatusPreview.Failed -> "Failed"
        OrderPaymentStatusPreview.Closed -> "Closed"
        OrderPaymentStatusPreview.Unknown -> "Needs attention"
    }
    val body = when (result.status) {
        OrderPaymentStatusPreview.Paid -> "The booking has been confirmed."
        OrderPaymentStatusPreview.Pending -> "The bank is still confirming this payment."
        OrderPaymentStatusPreview.Paying -> "Your payment is still being confirmed."
        OrderPaymentStatusPreview.Failed -> "The payment was not completed."
        OrderPaymentStatusPreview.Closed -> "This payment checkout is closed."
        OrderPaymentStatusPreview.Unknown -> "Please check the latest order status."
    }
    // Pending, Paying and Failed point the user toward checking the payment. Paid, Closed and
    // Unknown use return wording.
    val actionLabel = when (result.status) {
        OrderPaymentStatusPreview.Paid -> "Back to order"
        OrderPaymentStatusPreview.Pending,
        OrderPaymentStatusPreview.Paying,
        OrderPaymentStatusPreview.Failed -> "Check payment"

        OrderPaymentStatusPreview.Closed,
        OrderPaymentStatusPreview.Unknown -> "Back to orders"
    }

    // The outer box paints the background edge to edge. Safe-drawing padding is applied only to
    // the inner column, so the content avoids system bars while the background does not.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.neutral100),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = tokens.s5),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(tokens.neutral0, RoundedCornerShape(tokens.radius8))
                    .padding(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Paid uses Color.Unspecified so the check icon keeps its own colors, and it is
                // drawn larger (36 dp instead of 28 dp). Every other status is tinted inkPrimary.
                Icon(
                    imageVector = if (result.status == OrderPaymentStatusPreview.Paid) {
                        TriptzIcons.CheckCircle
                    } else {
                        statusIcon(result.status)
                    },
                    contentDescription = null,
                    tint = if (result.status == OrderPaymentStatusPreview.Paid) {
                        Color.Unspecified
                    } else {
                        tokens.inkPrimary
                    },
                    modifier = Modifier.size(if (result.status == OrderPaymentStatusPreview.Paid) 36.dp else 28.dp),
                )
            }
            Spacer(Modifier.height(tokens.s3))
            Text(statusLabel, style = tokens.typography.displaySmall)
            Text(
                text = "Amount: ${result.amountMinor.toDisplayAmount()} ${result.currency}",
                style = tokens.typography.bodyMedium,
                modifier = Modifier.padding(top = tokens.s2),
            )
            Spacer(Modifier.height(tokens.s5))
            // Paid bypasses onPrimary and calls onBackToOrders directly. For every other status,
            // the button's target depends on the routing in OrderPaymentFlow.
            Button(
                onClick = if (result.status == OrderPaymentStatusPreview.Paid) onBackToOrders else onPrimary,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(tokens.radiusFull),
                colors = ButtonDefaults.buttonColors(
                    containerColor = tokens.inkPrimary,
                    contentColor = tokens.neutral0,
                ),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(actionLabel, style = tokens.typography.bodyMedium)
            }
        }
    }
}

/**
 * The Unknown label differs here from the result screen ("Check status" vs "Needs attention").
 * Closed and Unknown share the neutral background.
 */
@Composable
private fun OrderPaymentSessionBadge(status: OrderPaymentStatusPreview) {
    val tokens = LocalTriptzTokens.current
    val (label, container) = when (status) {
        OrderPaymentStatusPreview.Paid -> "Paid" to tokens.statusPaidBg
        OrderPaymentStatusPreview.Pending,
        OrderPaymentStatusPreview.Paying -> "Pending" to tokens.statusPendingBg

        OrderPaymentStatusPreview.Closed -> "Closed" to tokens.neutral200
        OrderPaymentStatusPreview.Failed -> "Failed" to tokens.statusFailedBg
        OrderPaymentStatusPreview.Unknown -> "Check status" to tokens.neutral200
    }
    Box(
        modifier = Modifier
            .background(container, RoundedCornerShape(tokens.radius4))
            .padding(horizontal = tokens.s3, vertical = 6.dp),
    ) {
        Text(label, style = tokens.typography.bodySmallMedium)
    }
}

/**
 * The else branch covers Paid and Closed. The result screen picks its own icon for Paid, so only
 * Closed reaches Clock from there.
 */
@Composable
private fun statusIcon(status: OrderPaymentStatusPreview) = when (status) {
    OrderPaymentStatusPreview.Failed -> TriptzIcons.XCircle
    OrderPaymentStatusPreview.Pending,
    OrderPaymentStatusPreview.Paying -> TriptzIcons.InProgress

    OrderPaymentStatusPreview.Unknown -> TriptzIcons.Info
    else -> TriptzIcons.Clock
}

/**
 * Copies every field one-to-one, including status, so a result can re-enter recovery without
 * losing order or amount data.
 */
private fun OrderPaymentResultPreview.toRecoverySession(): OrderPaymentSessionPreview =
    OrderPaymentSessionPreview(
        orderId = orderId,
        orderNumber = orderNumber,
        merchant = merchant,
        productTitle = productTitle,
        amountMinor = amountMinor,
        currency = currency,
        status = status,
    )

/**
 * Converts minor units to a two-decimal string. For example, 1234 becomes "12.34", 1200 becomes
 * 12.0 and then "12.00", and 5 becomes "0.05".
 */
private fun Long.toDisplayAmount(): String =
    toDouble().div(100.0).toString().padStartForPreview()

// Pads the fractional part of a decimal string to two digits.
private fun String.padStartForPreview(): String {
    // A string without a dot gets ".00" appended. A single fractional digit gets one trailing
    // zero, so "12.5" becomes "12.50". Longer tails are returned unchanged.
    val dotIndex = indexOf('.')
    val tail = if (dotIndex == -1) "" else substring(dotIndex + 1)
    return when (tail.length) {
        0 -> "$this.00"
        1 -> "${this}0"
        else -> this
    }
}
