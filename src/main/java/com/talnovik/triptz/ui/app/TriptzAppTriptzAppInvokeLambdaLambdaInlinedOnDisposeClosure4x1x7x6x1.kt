/*
 * Runs the supplied stopObserving callback when Compose disposes the effect, on leaving
 * composition or on a key change.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.DisposableEffectResult

class TriptzAppTriptzAppInvokeLambdaLambdaInlinedOnDisposeClosure4x1x7x6x1(
    private val stopObserving: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        stopObserving()
    }
}
