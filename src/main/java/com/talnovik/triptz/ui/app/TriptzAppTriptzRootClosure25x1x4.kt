/*
 * Supplies the bottom bar's content as a composable callable and turns tab taps and the publish
 * button into either navigation or a login request. Each tap first checks the tab's login-only
 * flag and the current login state. Blocked actions go to requestLogin together with a recovery
 * action describing what the user asked for. Allowed ones navigate or open the publish overlay.
 * The fields are Compose state holders passed in from outside, so changes made here are visible to
 * the other callables built on the same holders, such as the login overlay and draft creation.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.ui.component.TriptzBottomBar
import com.talnovik.triptz.ui.navigation.AppTab

// Bottom bar content: guards login-only tabs and the publish action behind the login flow.
internal class TriptzAppTriptzRootClosure25x1x4(
    private val selectedTab: AppTab,
    private val isLoggedIn: Boolean,
    private val navController: NavHostController,
    private val authSessionManager: AuthSessionManager,
    private val context: Context,
    private val publishErrorMessage: MutableState<String?>,
    private val showPublishOverlay: MutableState<Boolean>,
    private val paymentRecoverySecurityMessage: MutableState<String?>,
    private val tripJoinShareCode: MutableState<String?>,
    private val tripOpenId: MutableState<String?>,
    private val profileOrderCenterRequestNonce: MutableState<Long>,
    private val pendingHomeRecoveryAction: MutableState<AuthRecoveryAction.Home?>,
    private val pendingGuideRecoveryAction: MutableState<AuthRecoveryAction.Guide?>,
    private val pendingAuthRecoveryAction: MutableState<AuthRecoveryAction?>,
    private val showLoginOverlay: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The handler is rebuilt only when one of these four keys changes; the other fields are
        // reached through this instance. For example, a tab with requiresLogin true tapped while
        // isLoggedIn is false goes to requestLogin, while a tab with requiresLogin false navigates
        // whatever the login state.
        val onTabSelected: (AppTab) -> Unit = remember(isLoggedIn, navController, authSessionManager, context) {
            { tab: AppTab ->
                if (tab.requiresLogin && !isLoggedIn) {
                    // The trailing NavigateToTab carries the tapped tab's route as the action
                    // requestLogin is asked to recover.
                    requestLogin(
                        isLoggedIn,
                        navController,
                        authSessionManager,
                        context,
                        publishErrorMessage,
                        showPublishOverlay,
                        paymentRecoverySecurityMessage,
                        tripJoinShareCode,
                        tripOpenId,
                        profileOrderCenterRequestNonce,
                        pendingHomeRecoveryAction,
                        pendingGuideRecoveryAction,
                        pendingAuthRecoveryAction,
                        showLoginOverlay,
                        AuthRecoveryAction.NavigateToTab(tab.route),
                    )
                } else {
                    navigateTopLevel(navController, tab)
                }
            }
        }
        // Publishing needs a session: logged-in users get the publish overlay, and everyone else
        // is routed through login with Publish as the action to recover.
        val onPublishClick: () -> Unit = remember(isLoggedIn, navController, authSessionManager, context) {
            {
                if (isLoggedIn) {
                    // The earlier failure text is cleared first, so reopening the overlay does not
                    // show an error left over from a previous draft attempt.
                    triptzRootSetPublishErrorMessage(publishErrorMessage, null)
                    triptzRootSetShowPublishOverlay(showPublishOverlay, true)
                } else {
                    requestLogin(
                        isLoggedIn,
                        navController,
                        authSessionManager,
                        context,
                        publishErrorMessage,
                        showPublishOverlay,
                        paymentRecoverySecurityMessage,
                        tripJoinShareCode,
                        tripOpenId,
                        profileOrderCenterRequestNonce,
                        pendingHomeRecoveryAction,
                        pendingGuideRecoveryAction,
                        pendingAuthRecoveryAction,
                        showLoginOverlay,
                        AuthRecoveryAction.Publish,
                    )
                }
            }
        }
        // isPublishMenuOpen mirrors the publish overlay flag, which onPublishClick sets to true
        // and successful draft creation sets back to false.
        TriptzBottomBar(
            selectedTab = selectedTab,
            onTabSelected = onTabSelected,
            onPublishClick = onPublishClick,
            isPublishMenuOpen = triptzRootShowPublishOverlay(showPublishOverlay),
        )
    }
}
