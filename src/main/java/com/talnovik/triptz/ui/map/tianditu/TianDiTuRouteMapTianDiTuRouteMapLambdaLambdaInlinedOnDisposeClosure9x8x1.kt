/*
 * Compose dispose result that tears down consent tracking: it marks the effect inactive, stops
 * consent observation, unregisters the lifecycle observer and clears the consent handler's queue.
 */
package com.talnovik.triptz.ui.map.tianditu

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicReference

class TianDiTuRouteMapTianDiTuRouteMapLambdaLambdaInlinedOnDisposeClosure9x8x1(
    private val isActive: AtomicReference<Boolean?>,
    private val stopObservingConsent: () -> Unit,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val consentMainHandler: Handler,
) : DisposableEffectResult {
    override fun dispose() {
        isActive.set(false)
        stopObservingConsent()
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Passing null removes every pending callback and message on this handler, not only
        // particular ones.
        consentMainHandler.removeCallbacksAndMessages(null)
    }
}
