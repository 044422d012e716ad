/*
 * Outcomes a back press can resolve to, chosen by the back coordinator.
 */
package com.talnovik.triptz.ui.navigation

enum class AppBackAction {
    PopAppRoute,
    SwitchToHomeTab,
    PromptExit,
    ExitApp,
}
