/*
 * DisposableEffect result that removes the stored lifecycle observer from its owner once the
 * effect is disposed or restarted.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ProfileScreenUnreadDotObserverDisposal(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
