/*
 * Supplies the login overlay's content and decides what follows a login attempt. A null result, or
 * a session that the AuthSessionManager refuses to record, just closes the overlay and leaves any
 * pending recovery action in place. An accepted login closes the overlay, takes the pending action
 * out of shared state and hands it, with the other state holders, to performRecoveryAction. That
 * is how a tab tap or publish click that was blocked before login gets resumed.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.umeng.UmengSdkManager
import com.talnovik.triptz.feature.auth.AuthRepository
import com.talnovik.triptz.feature.auth.LoginOverlay
import com.talnovik.triptz.feature.auth.LoginResult

// Login overlay content: after a successful login, runs the pending recovery action once.
internal class TriptzAppTriptzRootClosure25x1x9(
    private val authRepository: AuthRepository,
    private val umengSdkManager: UmengSdkManager?,
    private val authSessionManager: AuthSessionManager,
    private val showLoginOverlay: MutableState<Boolean>,
    private val pendingAuthRecoveryAction: MutableState<AuthRecoveryAction?>,
    private val navController: NavHostController,
    private val context: Context,
    private val publishErrorMessage: MutableState<String?>,
    private val showPublishOverlay: MutableState<Boolean>,
    private val paymentRecoverySecurityMessage: MutableState<String?>,
    private val tripJoinShareCode: MutableState<String?>,
    private val tripOpenId: MutableState<String?>,
    private val profileOrderCenterRequestNonce: MutableState<Long>,
    private val pendingHomeRecoveryAction: MutableState<AuthRecoveryAction.Home?>,
    private val pendingGuideRecoveryAction: MutableState<AuthRecoveryAction.Guide?>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Closing without logging in only hides the overlay; any pending recovery action is kept.
        val onClose: () -> Unit = remember {
            { triptzRootSetShowLoginOverlay(showLoginOverlay, false) }
        }
        // markLoggedIn is called only when a result exists, because the || stops at a null result;
        // its Boolean return picks between the two branches.
        val onLoginSuccess: (LoginResult?) -> Unit = remember(authSessionManager) {
            { result: LoginResult? ->
                if (result == null || !authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)) {
                    triptzRootSetShowLoginOverlay(showLoginOverlay, false)
                } else {
                    triptzRootSetShowLoginOverlay(showLoginOverlay, false)
                    // The action is read and then cleared before it runs, so it is performed at
                    // most once and a later login does not repeat it.
                    val recoveryAction = triptzRootPendingAuthRecoveryAction(pendingAuthRecoveryAction)
                    triptzRootSetPendingAuthRecoveryAction(pendingAuthRecoveryAction, null)
                    // With nothing pending, a successful login just closes the overlay and stays
                    // on the current screen.
                    if (recoveryAction != null) {
                        performRecoveryAction(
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
                            recoveryAction,
                        )
                    }
                }
            }
        }
        // The navigation-bar insets pad the overlay so its content stays clear of the system
        // navigation bar.
        LoginOverlay(
            authRepository,
            umengSdkManager,
            onClose,
            onLoginSuccess,
            Modifier.windowInsetsPadding(WindowInsets.navigationBars),
        )
    }
}
