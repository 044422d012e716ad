/*
 * Reveals the tab bar, then scrolls the active staggered grid back to its first item, and hides
 * the back-to-top control once the scroll is done.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenClosure27x2x1x1(
    private val onTabBarHiddenChanged: (Boolean) -> Unit,
    private val activeGridState: LazyStaggeredGridState,
    private val showBackToTop: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onTabBarHiddenChanged(false)
        activeGridState.animateScrollToItem(0)
        // This runs only after the scroll animation returns, since animateScrollToItem suspends
        // until it ends.
        showBackToTop.value = false
    }
}
