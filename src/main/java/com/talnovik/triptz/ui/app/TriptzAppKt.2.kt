package com.talnovik.triptz.ui.app

import com.talnovik.triptz.feature.membership.MembershipCenterRoute
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.umeng.UmengSdkManager
import com.talnovik.triptz.feature.config.AppComplianceRuntimeConfig
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.home.HomeSavedRegion
import com.talnovik.triptz.feature.payment.PaymentRecoveryConsumeResult
import com.talnovik.triptz.feature.payment.PaymentRecoveryState
import com.talnovik.triptz.feature.update.AppUpdateCheckResult
import com.talnovik.triptz.feature.update.AppUpdateDialogActionState
import com.talnovik.triptz.ui.navigation.AppBackAction
import com.talnovik.triptz.ui.navigation.AppBackCoordinator
import com.talnovik.triptz.ui.navigation.AppRoutes
import com.talnovik.triptz.ui.navigation.AppTab
import kotlinx.coroutines.Deferred

// Root state accessors, back handling and auth recovery navigation.
private fun MutableState<Boolean>.readFlag7(): Boolean = value

private fun currentPushNotificationsEnabled(
    umengManager: UmengSdkManager?,
    manifestEnabled: MutableState<Boolean>,
): Boolean {
    // An exception from the notification check, or a null manager, counts as disabled. Push only
    // counts as enabled when both the manifest flag and the OS report true.
    val osEnabled = runCatching { umengManager?.areNotificationsEnabled() == true }.getOrDefault(false)
    return manifestEnabled.readFlag7() && osEnabled
}

private fun MutableState<Boolean>.writeFlag8(flag: Boolean) {
    value = flag
}

private fun MutableState<Boolean>.readFlag11(): Boolean = value

internal fun MutableState<Boolean>.writeFlag12(flag: Boolean) {
    value = flag
}

private fun MutableState<Boolean>.readFlag14(): Boolean = value

private fun MutableState<Boolean>.writeFlag15(flag: Boolean) {
    value = flag
}

private fun MutableState<Int>.readCount17(): Int = value

private fun MutableState<Int>.writeCount18(count: Int) {
    value = count
}

internal fun MutableState<Boolean>.readFlag29(): Boolean = value

private fun MutableState<Boolean>.writeFlag30(flag: Boolean) {
    value = flag
}

internal fun MutableState<Boolean>.readFlag34(): Boolean = value

internal fun MutableState<Boolean>.writeFlag35(flag: Boolean) {
    value = flag
}

internal fun MutableState<HomeSavedRegion?>.readRegion37(): HomeSavedRegion? = value

private fun MutableState<Boolean>.readFlag40(): Boolean = value

private fun MutableState<Boolean>.writeFlag41(flag: Boolean) {
    value = flag
}

internal fun MutableState<Boolean>.readFlag43(): Boolean = value

internal fun MutableState<Boolean>.writeFlag44(flag: Boolean) {
    value = flag
}

internal fun MutableState<Boolean>.readFlag46(): Boolean = value

internal fun MutableState<Boolean>.writeFlag47(flag: Boolean) {
    value = flag
}

private fun MutableState<String?>.readText49(): String? = value

private fun MutableState<Boolean>.readFlag52(): Boolean = value

internal fun MutableState<Boolean>.writeFlag53(flag: Boolean) {
    value = flag
}

private fun MutableState<String>.readText55(): String = value

private fun MutableState<String>.readText58(): String = value

private fun MutableState<String>.readText61(): String = value

internal fun MutableState<Long>.readCounter64(): Long = value

internal fun MutableState<Long>.writeCounter65(counter: Long) {
    value = counter
}

internal fun MutableState<AuthRecoveryAction?>.readRecoveryAction67(): AuthRecoveryAction? = value

internal fun MutableState<AuthRecoveryAction.Home?>.readHome70(): AuthRecoveryAction.Home? = value

internal fun MutableState<AuthRecoveryAction.Guide?>.readGuide73(): AuthRecoveryAction.Guide? = value

private fun MutableState<String>.readText76(): String = value

private fun MutableState<String>.readText79(): String = value

private fun MutableState<String>.readText82(): String = value

private fun MutableState<String>.readText85(): String = value

internal fun MutableState<String>.readText89(): String = value

internal fun MutableState<String>.readText92(): String = value

private fun MutableState<Boolean>.readFlag95(): Boolean = value

internal fun MutableState<Boolean>.writeFlag96(flag: Boolean) {
    value = flag
}

private fun MutableState<Boolean>.readFlag98(): Boolean = value

internal fun MutableState<Boolean>.writeFlag99(flag: Boolean) {
    value = flag
}

private fun MutableState<Boolean>.readFlag101(): Boolean = value

internal fun MutableState<Boolean>.writeFlag102(flag: Boolean) {
    value = flag
}

private fun MutableState<Boolean>.readFlag104(): Boolean = value

internal fun MutableState<Boolean>.writeFlag105(flag: Boolean) {
    value = flag
}

private fun MutableState<Boolean>.readFlag107(): Boolean = value

internal fun MutableState<Boolean>.writeFlag108(flag: Boolean) {
    value = flag
}

private fun MutableState<Boolean>.readFlag110(): Boolean = value

internal fun MutableState<Boolean>.writeFlag111(flag: Boolean) {
    value = flag
}

private fun MutableState<Boolean>.readFlag113(): Boolean = value

internal fun MutableState<Boolean>.writeFlag114(flag: Boolean) {
    value = flag
}

private fun MutableState<RouteMapRuntimeConfig>.readRouteMapConfig117(): RouteMapRuntimeConfig = value

private fun MutableState<Boolean>.readFlag120(): Boolean = value

private fun MutableState<Boolean>.writeFlag121(flag: Boolean) {
    value = flag
}

internal fun MutableState<AppComplianceRuntimeConfig>.readComplianceConfig123(): AppComplianceRuntimeConfig = value

private fun MutableState<AppUpdateCheckResult?>.readUpdateResult126(): AppUpdateCheckResult? = value

internal fun MutableState<Int?>.readNumber129(): Int? = value

private fun MutableState<AppUpdateDialogActionState>.readDialogAction132(): AppUpdateDialogActionState = value

private fun MutableState<Long?>.readTime135(): Long? = value

internal fun MutableState<ResolvedCity?>.readCity138(): ResolvedCity? = value

private fun MutableState<Long?>.readTime141(): Long? = value

private fun MutableState<Deferred<ResolvedCity?>?>.readCityRequest144(): Deferred<ResolvedCity?>? = value

private fun MutableState<ResolvedCity?>.readCity147(): ResolvedCity? = value

private fun MutableState<String>.readText150(): String = value

private fun MutableState<Boolean>.readFlag153(): Boolean = value

private fun MutableState<Boolean>.writeFlag154(flag: Boolean) {
    value = flag
}

private fun MutableState<Boolean>.readFlag156(): Boolean = value

private fun MutableState<Boolean>.writeFlag157(flag: Boolean) {
    value = flag
}

private fun MutableState<String>.readText159(): String = value

internal fun MutableState<LaunchSplashVariant>.readSplashVariant162(): LaunchSplashVariant = value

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

private fun applyBackAction(
    navController: NavHostController,
    context: Context,
    message: MutableState<String>,
    action: AppBackAction,
) {
    when (action) {
        AppBackAction.PopAppRoute -> navController.popBackStack()
        AppBackAction.SwitchToHomeTab -> navigateTopLevel(navController, AppTab.Home)
        AppBackAction.PromptExit -> message.writeText56("再按一次退出应用")
        // With no Activity found from the context, this does nothing.
        AppBackAction.ExitApp -> context.findActivity()?.finish()
    }
}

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
    if (showLoginOverlay.readFlag52()) {
        showLoginOverlay.writeFlag53(false)
        return true
    }
    if (showPublishOverlay.readFlag46()) {
        showPublishOverlay.writeFlag47(false)
        // The publish error message is cleared together with the overlay, so a later open does not
        // start from a leftover message.
        publishErrorMessage.writeText50(null)
        return true
    }
    // Tab-level business handlers only see back presses on top-level routes. A handler returning
    // true consumes the press. A missing handler or false falls through to the coordinator.
    if (isTopLevelRoute && businessBackHandlers[currentTab]?.invoke() == true) {
        return true
    }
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
            navController.navigate(
                AppRoutes.messageCenter(
                    tab = action.tab,
                    imConversationId = action.imConversationId,
                    externalConversationId = action.externalConversationId,
                ),
            )
        }

        AuthRecoveryAction.Publish -> {
            publishErrorMessage.writeText50(null)
            showPublishOverlay.writeFlag47(true)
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
                navController.navigate(AppRoutes.paymentRecovery(action.orderNo))
            } else {
                message.writeText62("当前登录状态已变化，请从订单中心重新打开支付订单")
            }
        }

        is AuthRecoveryAction.TripInvite -> {
            // Navigation happens before the pending code or id is written, so the Trips tab picks
            // it up after it becomes current.
            navigateTopLevel(navController, AppTab.Trips)
            // The share code is stored uppercased, so codes compare the same whatever case the
            // link used.
            tripInviteCode.writeText90(action.shareCode.uppercase())
        }

        is AuthRecoveryAction.TripDetail -> {
            navigateTopLevel(navController, AppTab.Trips)
            tripDetailId.writeText93(action.tripId)
        }

        AuthRecoveryAction.MyOrders -> {
            navigateToOrderCenterFromPaymentRecovery(
                navController = navController,
                requestState = orderCenterRequestId,
            )
        }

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
            homeAction.writeHome71(action)
        }

        is AuthRecoveryAction.Guide -> {
            navigateTopLevel(navController, AppTab.Guide)
            guideWorkbenchAction.writeGuide74(action)
        }

        is AuthRecoveryAction.GuideBuyerBooking -> {
            navigateTopLevel(navController, AppTab.Profile)
        }
    }
}
