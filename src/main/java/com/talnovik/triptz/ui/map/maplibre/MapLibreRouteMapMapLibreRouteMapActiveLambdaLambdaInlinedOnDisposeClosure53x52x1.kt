/*
 * Compose dispose hook that detaches the lifecycle observer and then disposes the WebView session
 * when the effect leaves composition.
 */
package com.talnovik.triptz.ui.map.maplibre

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class MapLibreRouteMapMapLibreRouteMapActiveLambdaLambdaInlinedOnDisposeClosure53x52x1(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val session: MapLibreWebViewSession,
) : DisposableEffectResult {
    override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
            session.dispose()
        }
}
