/*
 * Supplies the body of the Profile navigation destination: the class has the composable
 * (AnimatedContentScope, NavBackStackEntry) function type, so it can stand in for a destination
 * lambda while holding its dependencies as fields. On each composition it reads the session,
 * compliance config and order-center nonce from shared state holders and passes them, with the
 * repositories, to ProfileScreen. The callbacks it hands over write back into that same shared
 * state (nonce reset, logout error, chrome overlay flag, back-handler map) or move the
 * NavHostController. Login requests go through requestLogin with a recovery action that points
 * back at the Profile tab.
 */
package com.talnovik.triptz.ui.app

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.auth.AuthSessionState
import com.talnovik.triptz.core.umeng.UmengSdkManager
import com.talnovik.triptz.feature.appdocuments.AppDocumentRepository
import com.talnovik.triptz.feature.config.AppComplianceRuntimeConfig
import com.talnovik.triptz.feature.content.ContentRepository
import com.talnovik.triptz.feature.feedback.FeedbackRepository
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.im.ImRepository
import com.talnovik.triptz.feature.membership.MembershipRepository
import com.talnovik.triptz.feature.message.MessageRepository
import com.talnovik.triptz.feature.order.OrderRepository
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.profile.ProfileRepository
import com.talnovik.triptz.feature.profile.ProfileScreen
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.route.RouteRepository
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.trip.TripRepository
import com.talnovik.triptz.ui.navigation.AppRoutes
import com.talnovik.triptz.ui.navigation.AppTab

/**
 * isLoggedIn is a plain Boolean fixed at construction, so it only changes when a new instance is
 * built, while sessionState and the MutableState fields are read or written at call time and are
 * shared with whatever other code holds the same holders.
 */
internal class TriptzAppTriptzRootClosure25x1x1x1x4(
    private val uiTestScreen: AndroidUiTestScreen?,
    private val appDocumentRepository: AppDocumentRepository,
    private val profileRepository: ProfileRepository,
    private val membershipRepository: MembershipRepository,
    private val messageRepository: MessageRepository,
    private val orderRepository: OrderRepository,
    private val paymentRepository: PaylinkRepository,
    private val regionRepository: RegionRepository,
    private val routeRepository: RouteRepository,
    private val feedbackRepository: FeedbackRepository,
    private val safetyRepository: SafetyRepository,
    private val contentRepository: ContentRepository,
    private val homeRepository: HomeRepository,
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    private val imRepository: ImRepository,
    private val isLoggedIn: Boolean,
    private val authSessionManager: AuthSessionManager,
    private val umengSdkManager: UmengSdkManager?,
    private val navController: NavHostController,
    private val context: Context,
    private val topLevelContentBottomPadding: Dp,
    private val sessionState: State<AuthSessionState>,
    private val complianceConfig: MutableState<AppComplianceRuntimeConfig?>,
    private val profileOrderCenterRequestNonce: MutableState<Long>,
    private val logoutErrorMessage: MutableState<String?>,
    private val publishErrorMessage: MutableState<String?>,
    private val showPublishOverlay: MutableState<Boolean>,
    private val paymentRecoverySecurityMessage: MutableState<String?>,
    private val tripJoinShareCode: MutableState<String?>,
    private val tripOpenId: MutableState<String?>,
    private val pendingHomeRecoveryAction: MutableState<AuthRecoveryAction.Home?>,
    private val pendingGuideRecoveryAction: MutableState<AuthRecoveryAction.Guide?>,
    private val pendingAuthRecoveryAction: MutableState<AuthRecoveryAction?>,
    private val showLoginOverlay: MutableState<Boolean>,
    private val isProfileChromeOverlayPresented: MutableState<Boolean>,
    private val businessBackHandlers: SnapshotStateMap<AppTab, () -> Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    // The scope and entry arguments are ignored. Reading sessionState.value here, during
    // composition, makes this block recompose when the session changes.
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on the auth session so the profile content is rebuilt when the signed-in identity changes.
        key(sessionState.value.authGeneration, sessionState.value.userIdentity) {
            // Arguments are positional, so their order must match ProfileScreen's parameter list
            // exactly. For example, a nonce of 5 is passed as 5, and once ProfileScreen calls the
            // reset lambda the holder becomes 0L and the next composition passes 0. A null
            // uiTestScreen yields a null initial destination.
            ProfileScreen(
                appDocumentRepository,
                profileRepository,
                membershipRepository,
                messageRepository,
                orderRepository,
                paymentRepository,
                regionRepository,
                routeRepository,
                feedbackRepository,
                safetyRepository,
                complianceConfig.value,
                contentRepository,
                homeRepository,
                tripRepository,
                guideRepository,
                imRepository,
                uiTestScreen?.toProfileInitialDestination(),
                profileOrderCenterRequestNonce.value,
                { profileOrderCenterRequestNonce.value = 0L },
                isLoggedIn,
                {
                    // Two callbacks are given. The first clears the analytics binding and switches
                    // to Home. The second only stores a fixed error message in logoutErrorMessage
                    // and leaves navigation untouched.
                    performAuthenticatedLogout(
                        authSessionManager,
                        {
                            // When umengSdkManager is null the unbind is skipped, but the
                            // navigation on the next line still runs. The unbind always happens
                            // before the tab switch.
                            umengSdkManager?.unbindUser()
                            // Uses the top-level tab helper rather than a plain navigate, matching
                            // how the Guide tab is reached below.
                            navigateTopLevel(navController, AppTab.Home)
                        },
                        {
                            // Only the message is set here; showing and clearing it is left to
                            // whichever composable reads logoutErrorMessage.
                            logoutErrorMessage.value = "退出失败，请重试"
                        },
                    )
                },
                {
                    // All the shared state holders are passed by reference so requestLogin can
                    // change them. NavigateToTab(AppTab.Profile.route) records the Profile tab as
                    // the destination to return to once login recovery runs.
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
                        AuthRecoveryAction.NavigateToTab(AppTab.Profile.route),
                    )
                },
                { title, subtitle ->
                    navController.navigate(
                        AppRoutes.messageCenter(
                            tab = title,
                            imConversationId = subtitle,
                        ),
                    )
                },
                {
                    // Guide is reached through navigateTopLevel, whereas the message center and
                    // the route editor are pushed with navController.navigate.
                    navigateTopLevel(navController, AppTab.Guide)
                },
                { routeId ->
                    navController.navigate(AppRoutes.routeEditor(routeId))
                },
                { isProfileChromeOverlayPresented.value = it },
                topLevelContentBottomPadding,
                { handler ->
                    businessBackHandlers.updateBusinessBackHandler(AppTab.Profile, handler)
                },
            )
        }
    }
}
