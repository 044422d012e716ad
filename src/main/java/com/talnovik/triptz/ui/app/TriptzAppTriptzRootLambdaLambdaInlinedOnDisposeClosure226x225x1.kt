/*
 * When Compose disposes the effect, this unregisters the captured observer from the lifecycle
 * owner, stopping further lifecycle callbacks for it.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TriptzAppTriptzRootLambdaLambdaInlinedOnDisposeClosure226x225x1(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
