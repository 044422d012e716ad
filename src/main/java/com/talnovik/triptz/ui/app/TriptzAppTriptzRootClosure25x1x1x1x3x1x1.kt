/*
 * Packages a login request as a reusable callback. Each instance captures the navigation
 * controller, session manager, context and a set of Compose state holders. Each time it receives
 * an AuthRecoveryAction, it hands all of them, plus that action, to requestLogin. The holders are
 * passed as MutableState objects rather than as their values, so requestLogin works on the live
 * shared state.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager

/**
 * isLoggedIn is a plain Boolean copied at construction, so it keeps the value it had then. A later
 * change in login status reaches requestLogin only through a newly built instance.
 */
internal class TriptzAppTriptzRootClosure25x1x1x1x3x1x1(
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
) : (AuthRecoveryAction) -> Unit {
    override fun invoke(action: AuthRecoveryAction) {
        // Arguments are passed by position, in requestLogin's parameter order.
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
            action,
        )
    }
}
