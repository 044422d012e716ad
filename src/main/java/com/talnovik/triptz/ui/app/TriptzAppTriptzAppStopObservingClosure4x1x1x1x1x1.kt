/*
 * Copies the stored consent into a shared MutableState each time it is invoked, so Compose code
 * reading that state recomposes with the current stored value.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.MutableState

import com.talnovik.triptz.core.umeng.PrivacyConsentStore

import kotlinx.coroutines.CoroutineScope

/** Re-reads the stored privacy consent into the first-launch consent state. */
internal class TriptzAppTriptzAppStopObservingClosure4x1x1x1x1x1(
    private val privacyConsentStore: PrivacyConsentStore,
    private val hasFirstLaunchPrivacyConsentState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The value is replaced unconditionally, so a false from the store also clears consent in
        // the state.
        hasFirstLaunchPrivacyConsentState.value = privacyConsentStore.hasConsent()
    }
}
