/*
 * Compose dispose hook that marks the shared active flag false, runs the stop callback, detaches
 * the lifecycle observer and clears the consent handler's queue.
 */
package com.talnovik.triptz.ui.map.maplibre

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicReference

internal class MapLibreRouteMapMapLibreRouteMapLambdaLambdaInlinedOnDisposeClosure11x10x1(
    private val active: AtomicReference<Boolean?>,
    private val stopObserving: () -> Unit,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val consentMainHandler: Handler,
) : DisposableEffectResult {
    override fun dispose() {
            active.set(false)
            stopObserving()
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Passing null removes every pending callback and message on this handler, not only
            // those with one token.
            consentMainHandler.removeCallbacksAndMessages(null)
        }
}
