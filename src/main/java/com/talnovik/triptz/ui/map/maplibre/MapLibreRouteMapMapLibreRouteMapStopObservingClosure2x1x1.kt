/*
 * Callback that passes the consent handler, the shared active flag and the refresh counter to
 * refreshOnMainThread each time it is invoked.
 */
package com.talnovik.triptz.ui.map.maplibre

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import java.util.concurrent.atomic.AtomicReference

internal class MapLibreRouteMapMapLibreRouteMapStopObservingClosure2x1x1(
    private val consentMainHandler: Handler,
    private val active: AtomicReference<Boolean?>,
    private val consentRefresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refreshOnMainThread(consentMainHandler, active, consentRefresh)
    }
}
