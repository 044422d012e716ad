/*
 * Compose dispose result that unregisters a lifecycle observer from its owner, then disposes the
 * WebView session.
 */
package com.talnovik.triptz.ui.map.tianditu

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TianDiTuRouteMapTianDiTuRouteMapActiveLambdaLambdaInlinedOnDisposeClosure50x49x1(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val session: TiandituWebViewSession,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is detached first, so it gets no further lifecycle events once the session
        // is disposed.
        lifecycleOwner.lifecycle.removeObserver(observer)
        session.dispose()
    }
}
