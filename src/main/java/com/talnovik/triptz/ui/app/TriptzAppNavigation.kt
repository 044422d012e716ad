/*
 * Turns back presses and auth-recovery actions into navigation on the shared NavHostController and
 * into writes to Compose state that TriptzRoot owns and passes in. handleAppBack first closes
 * overlays. It then lets the current tab's registered business handler consume the press, and
 * otherwise asks AppBackCoordinator for an AppBackAction that applyBackAction carries out.
 * performRecoveryAction maps each AuthRecoveryAction to a tab switch, a pushed route, or a pending
 * value such as an invite code, a trip id or a Home or Guide action, which the root hands to the
 * tab screens. Tab switches go through navigateTopLevel, so tab stacks are saved and restored the
 * same way everywhere, while the order-center path discards them.
 */
package com.talnovik.triptz.ui.app

import com.talnovik.triptz.feature.membership.MembershipCenterRoute
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.umeng.UmengSdkManager
import com.talnovik.triptz.feature.payment.PaymentRecoveryConsumeResult
import com.talnovik.triptz.feature.payment.PaymentRecoveryState
import com.talnovik.triptz.ui.navigation.AppBackAction
import com.talnovik.triptz.ui.navigation.AppBackCoordinator
import com.talnovik.triptz.ui.navigation.AppRoutes
import com.talnovik.triptz.ui.navigation.AppTab

// Back handling and auth recovery navigation.
private fun currentPushNotificationsEnabled(
    umengManager: UmengSdkManager?,
    manifestEnabled: MutableState<Boolean>,
): Boolean {
    // An exception from the notification check, or a null manager, counts as disabled. Push only
    // counts as enabled when both the manifest flag and the OS report true.
    val osEnabled = runCatching { umengManager?.areNotificationsEnabled() == true }.getOrDefault(false)
    return manifestEnabled.value && osEnabled
}

/**
 * Used for back-to-Home and for recovery actions. Home is the start destination and the popUpTo
 * target without inclusive, so Home always stays at the bottom and only the target tab is pushed
 * above it. Example: on Trips with a detail screen open, switching to Profile pops back to Home,
 * saving the Trips stack, then pushes Profile. A later switch to Trips restores that detail
 * screen.
 */
internal fun navigateTopLevel(
    navController: NavHostController,
    tab: AppTab,
) {
    navController.navigate(tab.route) {
        // Pops to Home while saving state, and restores the target tab's saved state, so switching
        // tabs keeps each tab's screen stack. Single top avoids stacking a second copy of a tab
        // that is already current.
        popUpTo(AppTab.Home.route) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * TriptzRoot always passes profileOrderCenterRequestNonce as requestState, the same holder the
 * Profile destination receives. It is called from the MyOrders recovery action, the membership
 * flow's back-to-orders callback and the payment-recovery message dialog.
 */
internal fun navigateToOrderCenterFromPaymentRecovery(
    navController: NavHostController,
    requestState: MutableState<Long>,
) {
    // Bumping the counter gives each request a new value, so repeated requests can be told apart
    // even when navigation lands on an already-shown Profile tab.
    requestState.value += 1L
    // Removes the recovery screen and every entry above it, so back from the order center cannot
    // reopen a recovery that has already been consumed.
    navController.popBackStack("payment/recovery/{paymentOrderNo}", inclusive = true)
    // Anything above Home is popped here as well, so afterwards the stack holds only Home and a
    // fresh Profile.
    navController.navigate(AppTab.Profile.route) {
        popUpTo(AppTab.Home.route) {
            // State is not saved for the popped tabs, and the next line does not restore it, so
            // Profile always opens fresh rather than on a stale sub-screen.
            saveState = false
        }
        launchSingleTop = true
        restoreState = false
    }
}

/**
 * Carries out the coordinator's decision for one press. PromptExit only writes the message holder,
 * which TriptzRoot shows as text and clears after ExitPromptVisibleMillis.
 */
private fun applyBackAction(
    navController: NavHostController,
    context: Context,
    message: MutableState<String>,
    action: AppBackAction,
) {
    when (action) {
        AppBackAction.PopAppRoute -> navController.popBackStack()
        // Goes through navigateTopLevel, so the tab being left keeps its saved stack for a later
        // return.
        AppBackAction.SwitchToHomeTab -> navigateTopLevel(navController, AppTab.Home)
        AppBackAction.PromptExit -> message.value = "再按一次退出应用"
        // With no Activity found from the context, this does nothing.
        AppBackAction.ExitApp -> context.findActivity()?.finish()
    }
}

/**
 * Keyed by tab, so each tab holds at most one handler and a second registration for the same tab
 * replaces the first. As a snapshot map, changes are observed by Compose, and handleAppBack only
 * ever reads the entry for the selected tab.
 */
internal fun SnapshotStateMap<AppTab, () -> Boolean>.updateBusinessBackHandler(
    tab: AppTab,
    handler: (() -> Boolean)?,
) {
    // A null handler unregisters the tab, so a screen leaving composition can clear its handler by
    // passing null.
    if (handler == null) {
        remove(tab)
    } else {
        put(tab, handler)
    }
}

/**
 * Priority for one press is: login overlay, publish overlay, the selected tab's business handler
 * (top-level routes only), then the coordinator. Example: on Trips with the publish overlay open,
 * the first press only closes the overlay. The next press goes to the Trips handler, and if that
 * returns false the coordinator decides between popping, switching to Home, prompting or exiting.
 */
internal fun handleAppBack(
    route: String?,
    businessBackHandlers: SnapshotStateMap<AppTab, () -> Boolean>,
    currentTab: AppTab,
    backCoordinator: AppBackCoordinator,
    navController: NavHostController,
    uiClockMs: () -> Long,
    showLoginOverlay: MutableState<Boolean>,
    showPublishOverlay: MutableState<Boolean>,
    publishErrorMessage: MutableState<String?>,
    context: Context,
    message: MutableState<String>,
): Boolean {
    val isTopLevelRoute = AppRoutes.isTopLevelRoute(route)
    // Overlays are closed before anything else, one per back press: first the login overlay, then
    // the publish overlay, each consuming the press.
    if (showLoginOverlay.value) {
        showLoginOverlay.value = false
        return true
    }
    if (showPublishOverlay.value) {
        showPublishOverlay.value = false
        // The publish error message is cleared together with the overlay, so a later open does not
        // start from a leftover message.
        publishErrorMessage.value = null
        return true
    }
    // Tab-level business handlers only see back presses on top-level routes. A handler returning
    // true consumes the press. A missing handler or false falls through to the coordinator.
    if (isTopLevelRoute && businessBackHandlers[currentTab]?.invoke() == true) {
        return true
    }
    // hasAppRouteHistory is true whenever a destination sits below the current one. On the Trips
    // tab, Home is below it, so it is true; on Home itself it is false.
    applyBackAction(
        navController = navController,
        context = context,
        message = message,
        action = backCoordinator.onBack(
            selectedTab = currentTab,
            isTopLevelRoute = isTopLevelRoute,
            hasAppRouteHistory = navController.previousBackStackEntry != null,
            nowMillis = uiClockMs(),
        ),
    )
    // Back is always reported as handled here. Leaving the app goes through ExitApp rather than
    // through the system default.
    return true
}

/**
 * TriptzRoot calls this for deep links that may open now and for a confirmed clipboard invite.
 * Each MutableState parameter is one of the root's remembered holders, and those same holders are
 * passed to the tab screens, so values written here reach them.
 */
internal fun performRecoveryAction(
    navController: NavHostController,
    authSessionManager: AuthSessionManager,
    context: Context,
    publishErrorMessage: MutableState<String?>,
    showPublishOverlay: MutableState<Boolean>,
    message: MutableState<String?>,
    tripInviteCode: MutableState<String?>,
    tripDetailId: MutableState<String?>,
    orderCenterRequestId: MutableState<Long>,
    homeAction: MutableState<AuthRecoveryAction.Home?>,
    guideWorkbenchAction: MutableState<AuthRecoveryAction.Guide?>,
    action: AuthRecoveryAction,
) {
    when (action) {
        is AuthRecoveryAction.NavigateToTab -> {
            // A route that maps to no tab is ignored without navigating.
            AppRoutes.tabForRoute(action.tabRoute)?.let { tab ->
                navigateTopLevel(navController, tab)
            }
        }

        is AuthRecoveryAction.MessageCenter -> {
            // Pushed onto the current stack without popUpTo, so back returns to the screen that
            // was showing when the action arrived.
            navController.navigate(
                AppRoutes.messageCenter(
                    tab = action.tab,
                    imConversationId = action.imConversationId,
                    externalConversationId = action.externalConversationId,
                ),
            )
        }

        AuthRecoveryAction.Publish -> {
            // Clears an earlier error before opening, the same pairing handleAppBack keeps when it
            // closes the overlay.
            publishErrorMessage.value = null
            showPublishOverlay.value = true
        }

        is AuthRecoveryAction.PaymentRecovery -> {
            // The owner is read at the moment the action runs, so a payment started under one
            // login is not reopened after the session changed.
            val owner = authSessionManager.currentOwner()
            val recoveryToken = action.recoveryToken
            // Consumption is only attempted with both an owner and a token. The result counts only
            // when it is Consumed, so any other result or a missing value ends in the message
            // instead of the recovery route.
            val consumed = owner != null &&
                recoveryToken != null &&
                PaymentRecoveryState.consume(
                    context = context,
                    paymentOrderNo = action.orderNo,
                    recoveryToken = recoveryToken,
                    owner = owner,
                ) is PaymentRecoveryConsumeResult.Consumed
            if (consumed) {
                // The route carries only the order number, not the recovery token.
                navController.navigate(AppRoutes.paymentRecovery(action.orderNo))
            } else {
                // TriptzRoot passes paymentRecoverySecurityMessage here, so a non-null value opens
                // its dialog offering the order center.
                message.value = "当前登录状态已变化，请从订单中心重新打开支付订单"
            }
        }

        is AuthRecoveryAction.TripInvite -> {
            // Navigation happens before the pending code or id is written, so the Trips tab picks
            // it up after it becomes current.
            navigateTopLevel(navController, AppTab.Trips)
            // The share code is stored uppercased, so codes compare the same whatever case the
            // link used.
            tripInviteCode.value = action.shareCode.uppercase()
        }

        is AuthRecoveryAction.TripDetail -> {
            navigateTopLevel(navController, AppTab.Trips)
            // Same order as the invite: switch to Trips, then set the id. The id is stored as
            // given, with no case change.
            tripDetailId.value = action.tripId
        }

        AuthRecoveryAction.MyOrders -> {
            // Shares the payment path, so Profile opens without restored state and the request
            // counter rises by one.
            navigateToOrderCenterFromPaymentRecovery(
                navController = navController,
                requestState = orderCenterRequestId,
            )
        }

        // Pushed on the current stack. MembershipFlow's onBack in TriptzRoot pops it again.
        AuthRecoveryAction.MembershipCenter -> navController.navigate(MembershipCenterRoute)

        // These destinations only switch to Profile, and no further action is passed along.
        AuthRecoveryAction.GuideWorkbench,
        AuthRecoveryAction.GuideApplication,
        -> {
            navigateTopLevel(navController, AppTab.Profile)
        }

        is AuthRecoveryAction.Home -> {
            navigateTopLevel(navController, AppTab.Home)
            // The action is handed to Home as pending state after switching tabs, and the Home
            // screen acts on it.
            homeAction.value = action
        }

        is AuthRecoveryAction.Guide -> {
            navigateTopLevel(navController, AppTab.Guide)
            // Same hand-off as Home, through the Guide tab's pending action holder.
            guideWorkbenchAction.value = action
        }

        is AuthRecoveryAction.GuideBuyerBooking -> {
            // Like the guide destinations above, this only switches to Profile.
            navigateTopLevel(navController, AppTab.Profile)
        }
    }
}
