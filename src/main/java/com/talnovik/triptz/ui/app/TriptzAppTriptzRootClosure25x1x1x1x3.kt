/*
 * Renders the guide tab's navigation destination: it draws GuideScreen and turns the screen's
 * callbacks into writes on state holders owned by the app root, navigation calls, back-handler
 * registration, or coroutines launched in the root scope. The class holds references to those
 * MutableState and SnapshotStateMap objects and reads their values during composition, so a change
 * made anywhere in the root recomposes the screen. Work the callbacks start, such as login
 * handling and home-region selection, goes to separate block objects that get the same state
 * references, so every part reads and writes one shared set of values.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.auth.AuthSessionState
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.guide.GuideScreen
import com.talnovik.triptz.feature.home.HomeLaunchStateStore
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.HomeSavedRegion
import com.talnovik.triptz.feature.im.ImRepository
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.ui.navigation.AppRoutes
import com.talnovik.triptz.ui.navigation.AppTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plain values such as isLoggedIn, uiTestScreen and topLevelContentBottomPadding are fixed when
 * the instance is built, so showing a new value needs a new instance. The MutableState fields are
 * live references whose current value is read at each composition.
 */
@Suppress("LongParameterList")
internal class TriptzAppTriptzRootClosure25x1x1x1x3(
    private val guideRepository: GuideRepository,
    private val regionRepository: RegionRepository,
    private val paymentRepository: PaylinkRepository,
    private val imRepository: ImRepository,
    private val safetyRepository: SafetyRepository,
    private val isLoggedIn: Boolean,
    private val uiTestScreen: AndroidUiTestScreen?,
    private val navController: NavHostController,
    private val authSessionManager: AuthSessionManager,
    private val context: Context,
    private val topLevelContentBottomPadding: Dp,
    private val scope: CoroutineScope,
    private val homeLaunchStateStore: HomeLaunchStateStore,
    private val homeRepository: HomeRepository,
    private val sessionState: State<AuthSessionState>,
    private val savedHomeRegion: MutableState<HomeSavedRegion?>,
    private val autoLocatedRegion: MutableState<ResolvedCity?>,
    private val pendingGuideRecoveryAction: MutableState<AuthRecoveryAction.Guide?>,
    private val publishErrorMessage: MutableState<String?>,
    private val showPublishOverlay: MutableState<Boolean>,
    private val paymentRecoverySecurityMessage: MutableState<String?>,
    private val tripJoinShareCode: MutableState<String?>,
    private val tripOpenId: MutableState<String?>,
    private val profileOrderCenterRequestNonce: MutableState<Long>,
    private val pendingHomeRecoveryAction: MutableState<AuthRecoveryAction.Home?>,
    private val pendingAuthRecoveryAction: MutableState<AuthRecoveryAction?>,
    private val showLoginOverlay: MutableState<Boolean>,
    private val isGuideSecondaryPresented: MutableState<Boolean>,
    private val isGuideTabBarHidden: MutableState<Boolean>,
    private val businessBackHandlers: SnapshotStateMap<AppTab, () -> Boolean>,
    private val declinedAutoLocateCityCode: MutableState<String?>,
    private val pendingAutoLocateCity: MutableState<ResolvedCity?>,
    private val hasDiscoveryLandingWarmup: MutableState<Boolean>,
    private val lastDiscoveryWarmupRegionCode: MutableState<String?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    // Reads sessionState, savedHomeRegion, autoLocatedRegion and pendingGuideRecoveryAction
    // through .value while composing, so a change to any of them recomposes this body. A change to
    // authGeneration or userIdentity disposes everything inside key, including the remembered
    // login handler and GuideScreen's own remembered state, and builds them again from scratch.
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Rebuild the guide screen whenever the signed-in session changes.
        key(sessionState.value.authGeneration, sessionState.value.userIdentity) {
            // The login-request handler is rebuilt only when login state, controller, session
            // manager or context change; the MutableState holders are passed as references, so
            // their later value changes are seen without rebuilding it.
            val onRequestLogin = remember(isLoggedIn, navController, authSessionManager, context) {
                // The handler writes into overlay, error, trip and recovery states directly, so
                // opening login from the guide screen goes through shared root state rather than
                // navigation.
                TriptzAppTriptzRootClosure25x1x1x1x3x1x1(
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
                )
            }
            // initialDestination is null whenever uiTestScreen is null, because of the safe call.
            // Otherwise it comes from the test screen's own mapping. Message-center requests
            // become a route built from the tab and conversation filter. The business back handler
            // is stored in the shared map under AppTab.Guide, so a root back handler that reads
            // that map can reach it. Home-region selection is not handled during composition. It
            // launches a coroutine in the root scope and hands the chosen region, the home and
            // auto-locate states, the warmup states and both repositories to a block object.
            GuideScreen(
                repository = guideRepository,
                regionRepository = regionRepository,
                initialRegion = savedHomeRegion.value,
                autoLocatedRegion = autoLocatedRegion.value,
                paymentRepository = paymentRepository,
                imRepository = imRepository,
                safetyRepository = safetyRepository,
                isLoggedIn = isLoggedIn,
                pendingRecoveryAction = pendingGuideRecoveryAction.value,
                initialDestination = uiTestScreen?.toGuideInitialDestination(),
                onRequestLogin = onRequestLogin,
                onOpenMessageCenter = { tab, filter ->
                    navController.navigate(
                        AppRoutes.messageCenter(tab = tab, imConversationId = filter),
                    )
                },
                onRecoveryActionHandled = { escapedAction ->
                    if (
                        pendingGuideRecoveryAction.value ==
                        escapedAction
                    ) {
                        // The pending action is cleared only when it still equals the action the
                        // screen reports as handled. For example, if action A is handled after a
                        // new action B was posted, the pending value stays B and the screen still
                        // receives it on the next composition. The check relies on the equals of
                        // AuthRecoveryAction.Guide.
                        pendingGuideRecoveryAction.value =
                            null
                    }
                },
                onSecondaryScreenPresentedChange = {
                    isGuideSecondaryPresented.value =
                        it
                },
                onDetailTabBarHiddenChange = {
                    isGuideTabBarHidden.value = it
                },
                contentBottomPadding =
                    topLevelContentBottomPadding,
                onBusinessBackHandlerChange = { handler ->
                    businessBackHandlers.updateBusinessBackHandler(
                        AppTab.Guide,
                        handler,
                    )
                },
                onHomeRegionSelected = { region ->
                    scope.launch(
                        block = TriptzAppTriptzRootClosure25x1x1x1x3x7x1x1(
                            region,
                            savedHomeRegion,
                            homeLaunchStateStore,
                            autoLocatedRegion,
                            declinedAutoLocateCityCode,
                            pendingAutoLocateCity,
                            hasDiscoveryLandingWarmup,
                            lastDiscoveryWarmupRegionCode,
                            homeRepository,
                            guideRepository,
                        ),
                    )
                },
            )
        }
    }
}
