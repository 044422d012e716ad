/*
 * Holds the window, view and saved light-status-bar flag so that dispose can put that flag back.
 */
package com.talnovik.triptz.feature.trip

import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

// Restores the previous status bar appearance when the effect is disposed.
class TripWorkbenchScreenTripWorkbenchScreenLambdaLambdaInlinedOnDisposeClosure42x41x1(
    private val window: Window?,
    private val previous: Boolean?,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // A missing window or saved flag means no status bar state was recorded, so disposal
        // leaves the appearance as it is.
        if (window != null && previous != null) {
            WindowInsetsControllerCompat(window, view).isAppearanceLightStatusBars = previous
        }
    }
}
