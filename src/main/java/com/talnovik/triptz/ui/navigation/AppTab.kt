/*
 * App tabs; each route string is what AppRoutes.tabForRoute matches exactly to detect top-level
 * routes.
 */
package com.talnovik.triptz.ui.navigation

enum class AppTab(
    val title: String,
    val testTag: String,
    val requiresLogin: Boolean,
    val route: String,
) {
    Home("首页", "tab-home", false, "home"),
    Trips("行程", "tab-trips", true, "trips"),
    Guide("向导", "tab-guide", false, "guide"),
    Profile("我的", "tab-profile", true, "profile"),
}
