/*
 * Undoes a lifecycle registration made by a DisposableEffect: dispose removes the observer from
 * the owner's lifecycle when the effect ends.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TriptzAppTriptzRootLambdaLambdaInlinedOnDisposeClosure213x212x1(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
