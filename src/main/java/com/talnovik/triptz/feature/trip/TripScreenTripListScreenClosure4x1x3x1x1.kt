/*
 * Scrolls the list back to the top: shows the tab bar first, animates to offset 0, and hides the
 * back-to-top button only once the animation returns.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TripScreenTripListScreenClosure4x1x3x1x1(
    private val onTabBarHiddenChanged: (Boolean) -> Unit,
    private val scrollState: ScrollState,
    private val showBackToTop: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onTabBarHiddenChanged(false)
        scrollState.animateScrollTo(0)
        showBackToTop.value = false
    }
}
