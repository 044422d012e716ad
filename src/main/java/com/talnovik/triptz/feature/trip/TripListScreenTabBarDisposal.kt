/*
 * A DisposableEffect result for the trip list that tells its owner, on disposal, that the tab bar
 * is no longer hidden.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.DisposableEffectResult

class TripListScreenTabBarDisposal(
    private val onTabBarHiddenChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    /**
     * Leaving composition restores the tab bar so it is not left hidden.
     */
    override fun dispose() {
        onTabBarHiddenChanged(false)
    }
}
