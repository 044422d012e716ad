/*
 * Works as the cleanup result of a Compose DisposableEffect: when the effect leaves composition or
 * restarts, it passes null to the supplied handler-change callback.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.DisposableEffectResult

class TripScreenBackHandlerDisposal(
    private val onBusinessBackHandlerChanged: (TripBusinessBackHandler?) -> Unit
) : DisposableEffectResult {
    /**
     * Clears the registered handler so a disposed screen no longer intercepts back presses.
     */
    override fun dispose() {
        onBusinessBackHandlerChanged(null)
    }
}
