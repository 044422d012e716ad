/*
 * Wraps reads and writes of the payment route's Compose states in small private helpers, and
 * applies a resolved OrderPaymentDestination to the session and result states. onDestination is
 * where the choice of which state changes is made: Cashier and Recovery replace the session and
 * drop the result, Result sets only the result, and null calls onBack. Each helper reads or
 * assigns value directly, with no checks.
 */
package com.talnovik.triptz.feature.payment

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.feature.order.OrderPaymentResultPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview

/**
 * Like a direct value read, these reads subscribe the calling composition to later changes when
 * called during composition.
 */
private fun readSession(state: MutableState<OrderPaymentSessionPreview?>) = state.value

private fun readResult(state: MutableState<OrderPaymentResultPreview?>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

/**
 * Writes go straight to the Compose state, so readers recompose on the next frame.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFailure(state: MutableState<AppLoadFailure?>) = state.value

private fun readCount(state: MutableState<Int>) = state.value

private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

// Applies a resolved destination to the route state; no destination leaves the flow.
private fun onDestination(
    onBack: () -> Unit,
    session: MutableState<OrderPaymentSessionPreview?>,
    result: MutableState<OrderPaymentResultPreview?>,
    destination: OrderPaymentDestination?,
) {
    // Cashier and Recovery both replace the session and clear any earlier result, so a stale
    // result never shows against a new session; Result keeps the current session.
    when (destination) {
        is OrderPaymentDestination.Cashier -> {
            writeSession(session, destination.session)
            writeResult(result, null)
        }
        is OrderPaymentDestination.Recovery -> {
            writeSession(session, destination.session)
            writeResult(result, null)
        }
        is OrderPaymentDestination.Result -> {
            // The session is left as it was, so the result is shown against whichever session was
            // already set.
            writeResult(result, destination.result)
        }
        // A null destination calls onBack instead of leaving the current session and result on
        // screen.
        null -> onBack()
    }
}

private fun writeSession(state: MutableState<OrderPaymentSessionPreview?>, value: OrderPaymentSessionPreview) {
    state.value = value
}

/**
 * The value is nullable here, unlike in writeSession, because onDestination clears the result with
 * null. Through these helpers a session can only be replaced, never cleared.
 */
private fun writeResult(state: MutableState<OrderPaymentResultPreview?>, value: OrderPaymentResultPreview?) {
    state.value = value
}
