/*
 * Result object for a home-screen DisposableEffect. Its two callbacks are used only from dispose,
 * which calls the back-handler callback first and the tab-bar callback second.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.runtime.DisposableEffectResult

class HomeScreenBackHandlerAndTabBarDisposal(
    private val onBusinessBackHandlerChanged: (HomeBusinessBackHandler?) -> Unit,
    private val onTabBarHiddenChanged: (Boolean) -> Unit
) : DisposableEffectResult {

    /**
     * On leaving composition the back handler is cleared and the tab bar is shown again.
     */
    override fun dispose() {
        onBusinessBackHandlerChanged(null)
        onTabBarHiddenChanged(false)
    }
}
