/*
 * Turns each back press into an AppBackAction from tab, route depth and history, leaving the
 * home-root double-press timing to a DoubleBackExitPolicy; every other outcome clears that window,
 * so exit needs two consecutive home-root presses.
 */
package com.talnovik.triptz.ui.navigation

class AppBackCoordinator(exitWindowMillis: Long = 2000L) {
    private val doubleBackExitPolicy = DoubleBackExitPolicy(exitWindowMillis)

    fun onForegroundResumed() {
        doubleBackExitPolicy.onForegroundResumed()
    }

    fun resetExitWindow() {
        doubleBackExitPolicy.reset()
    }

    fun onBack(
        selectedTab: AppTab,
        isTopLevelRoute: Boolean,
        hasAppRouteHistory: Boolean,
        nowMillis: Long,
    ): AppBackAction {
        return when {
            // Nested routes pop before any tab switch or exit prompt.
            !isTopLevelRoute && hasAppRouteHistory -> {
                doubleBackExitPolicy.reset()
                AppBackAction.PopAppRoute
            }
            isTopLevelRoute && selectedTab == AppTab.Home -> {
                doubleBackExitPolicy.onHomeRootBack(nowMillis)
            }
            else -> {
                doubleBackExitPolicy.reset()
                AppBackAction.SwitchToHomeTab
            }
        }
    }
}
