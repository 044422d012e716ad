/*
 * Collects auth session events and handles Unauthorized by leaving a login-only tab for Home,
 * recording that tab for later, and showing the login overlay. The selected tab is read from a
 * State at the moment the event arrives, so the check uses whatever tab is current then.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionEvent
import com.talnovik.triptz.ui.navigation.AppTab
import kotlinx.coroutines.flow.FlowCollector

internal class TriptzAppTriptzRootClosure4x1x1(
    private val latestSelectedTab: State<AppTab>,
    private val pendingAuthRecoveryAction: MutableState<AuthRecoveryAction?>,
    private val navController: NavHostController,
    private val showLoginOverlay: MutableState<Boolean>,
) : FlowCollector<AuthSessionEvent> {
    override suspend fun emit(value: AuthSessionEvent) {
        when (value) {
            AuthSessionEvent.Unauthorized -> {
                // Leave a login-only tab and remember it so it can be reopened after login.
                val protectedTab = triptzRootLatestSelectedTab(latestSelectedTab).takeIf { it.requiresLogin }
                // On a tab without requiresLogin, nothing is recorded and no navigation happens,
                // so any pending action already stored stays as it was.
                if (protectedTab != null) {
                    triptzRootSetPendingAuthRecoveryAction(
                        pendingAuthRecoveryAction,
                        AuthRecoveryAction.NavigateToTab(protectedTab.route),
                    )
                    navigateTopLevel(navController, AppTab.Home)
                }
                // The overlay opens for every Unauthorized event, whichever tab is selected.
                triptzRootSetShowLoginOverlay(showLoginOverlay, true)
            }
        }
    }
}
