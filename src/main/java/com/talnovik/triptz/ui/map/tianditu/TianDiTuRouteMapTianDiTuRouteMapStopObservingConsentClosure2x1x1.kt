/*
 * Zero-argument callback that passes its handler, active flag and consent refresh counter to
 * refreshConsentOnMainThread each time it is invoked.
 */
package com.talnovik.triptz.ui.map.tianditu

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import java.util.concurrent.atomic.AtomicReference

internal class TianDiTuRouteMapTianDiTuRouteMapStopObservingConsentClosure2x1x1(
    private val consentMainHandler: Handler,
    private val isActive: AtomicReference<Boolean?>,
    private val consentRefresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refreshConsentOnMainThread(consentMainHandler, isActive, consentRefresh)
    }
}
