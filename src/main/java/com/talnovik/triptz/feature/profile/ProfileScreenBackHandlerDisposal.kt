/*
 * Clears the profile screen's business back handler by passing null when the owning disposable
 * effect is disposed.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.runtime.DisposableEffectResult

class ProfileScreenBackHandlerDisposal(
    private val onBusinessBackHandlerChanged: ((() -> Boolean)?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing the handler with null on disposal keeps a stale back handler from outliving
        // this screen.
        onBusinessBackHandlerChanged(null)
    }
}
