/*
 * Cleanup result for a DisposableEffect. When the effect leaves composition or restarts, it
 * detaches the stored observer from the owner's lifecycle.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ProfileScreenStaleProfileObserverDisposal(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
