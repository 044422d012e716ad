/*
 * Runs as a suspend block that reads the shared consent state each time it is invoked, not when it
 * is constructed, so a later grant of consent stops the clearing.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.MutableState

import com.talnovik.triptz.core.location.RouteMapCurrentLocationStore
import com.talnovik.triptz.ui.map.maplibre.OpenFreeMapResourceCacheRegistry

import kotlinx.coroutines.CoroutineScope

/** Clears cached map resources and the stored location while consent is missing. */
internal class TriptzAppTriptzAppClosure4x1x2x1(
    private val routeMapCurrentLocationStore: RouteMapCurrentLocationStore?,
    private val hasFirstLaunchPrivacyConsentState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!hasFirstLaunchPrivacyConsentState.value) {
            OpenFreeMapResourceCacheRegistry.clear()
            // A null store is allowed, and then only the map resource cache is cleared.
            routeMapCurrentLocationStore?.clear()
        }
    }
}
