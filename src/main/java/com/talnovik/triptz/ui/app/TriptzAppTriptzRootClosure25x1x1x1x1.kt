/*
 * Renders the home destination of the app's navigation graph by passing the root's repositories,
 * services and state holders into HomeScreen. Each call reads the current values of several shared
 * MutableState holders to derive HomeScreen's flags, and hands it callbacks that write back into
 * those same holders. Login requests go through requestLogin with a Home-tab recovery target, and
 * a region choice is committed on the supplied coroutine scope. Location-permission and
 * auto-locate handling is passed on to a separate function object, rebuilt only when its non-state
 * inputs change.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.auth.AuthSessionState
import com.talnovik.triptz.core.location.LocationPermissionRequestStore
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.location.RouteMapCurrentLocationStore
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.content.ContentRepository
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeLaunchStateStore
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.HomeSavedRegion
import com.talnovik.triptz.feature.home.HomeScreen
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.route.RouteRepository
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.trip.TripRepository
import com.talnovik.triptz.ui.navigation.AppTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import androidx.compose.ui.unit.dp

/**
 * Implements the composable (AnimatedContentScope, NavBackStackEntry) -> Unit type, so an instance
 * can serve directly as a destination's content lambda. The state holders are shared by reference
 * with the root, so any write here is seen by every other reader of the same holder, and the
 * reverse. Plain values such as isLoggedIn, isUiTestShell and topLevelContentBottomPadding are
 * fixed for an instance, so a new value needs a new instance.
 */
internal class TriptzAppTriptzRootClosure25x1x1x1x1(
    private val homeRepository: HomeRepository,
    private val contentRepository: ContentRepository,
    private val regionRepository: RegionRepository,
    private val routeRepository: RouteRepository,
    private val tripRepository: TripRepository,
    private val safetyRepository: SafetyRepository,
    private val uiTestScreen: AndroidUiTestScreen?,
    private val isLoggedIn: Boolean,
    private val navController: NavHostController,
    private val authSessionManager: AuthSessionManager,
    private val appContext: Context,
    private val coroutineScope: CoroutineScope,
    private val homeLaunchStateStore: HomeLaunchStateStore,
    private val guideRepository: GuideRepository,
    private val isUiTestShell: Boolean,
    private val topLevelContentBottomPadding: Float,
    private val locationPermissionChecker: (Context) -> Boolean,
    private val isLocationPermissionGrantedState: MutableState<Boolean>,
    private val isHomeLaunchWarmupCompleteState: MutableState<Boolean>,
    private val locationPermissionRequestStore: LocationPermissionRequestStore,
    private val currentTimeProvider: () -> Long,
    private val routeMapRuntimeConfigState: MutableState<RouteMapRuntimeConfig>,
    private val currentCityResolver: (suspend (Context, String) -> ResolvedCity?)?,
    private val tiandituWebService: TiandituWebService?,
    private val routeMapPlaceService: RouteMapPlaceService,
    private val routeMapCurrentLocationStore: RouteMapCurrentLocationStore,
    private val shouldShowLocationPermissionRationale: (Context) -> Boolean,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val sessionState: State<AuthSessionState>,
    private val savedHomeRegionState: MutableState<HomeSavedRegion?>,
    private val autoLocatedRegionState: MutableState<ResolvedCity?>,
    private val launchSplashVariantState: MutableState<LaunchSplashVariant?>,
    private val pendingHomeRecoveryActionState: MutableState<AuthRecoveryAction.Home?>,
    private val publishErrorMessageState: MutableState<String?>,
    private val showPublishOverlayState: MutableState<Boolean>,
    private val paymentRecoverySecurityMessageState: MutableState<String?>,
    private val tripJoinShareCodeState: MutableState<String?>,
    private val tripOpenIdState: MutableState<String?>,
    private val profileOrderCenterRequestNonceState: MutableState<Long>,
    private val pendingGuideRecoveryActionState: MutableState<AuthRecoveryAction.Guide?>,
    private val pendingAuthRecoveryActionState: MutableState<AuthRecoveryAction?>,
    private val showLoginOverlayState: MutableState<Boolean>,
    private val isHomeSecondaryPresentedState: MutableState<Boolean>,
    private val isHomeTabBarHiddenState: MutableState<Boolean>,
    private val businessBackHandlers: SnapshotStateMap<AppTab, () -> Boolean>,
    private val declinedAutoLocateCityCodeState: MutableState<String?>,
    private val pendingAutoLocateCityState: MutableState<ResolvedCity?>,
    private val hasDiscoveryLandingWarmupState: MutableState<Boolean>,
    private val lastDiscoveryWarmupRegionCodeState: MutableState<String?>,
    private val hasDismissedLocationPermissionNoticeState: MutableState<Boolean>,
    private val inFlightAutoLocateJobState: MutableState<Deferred<ResolvedCity?>?>,
    private val lastAutoLocateAtMillisState: MutableState<Long?>,
    private val showLocationPermissionSettingsGuideState: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    // Renders the home tab for one navigation entry: reads the shared root state, builds the
    // callbacks the home screen needs and passes them in.
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Re-keys the home screen whenever the signed-in identity changes.
        key(sessionState.value.authGeneration, sessionState.value.userIdentity) {
        // Arguments are positional, so they must stay in HomeScreen's parameter order; several
        // share a type (Boolean, String?-free lambdas), and a swap could still compile. Reading
        // .value here subscribes this composition, so HomeScreen recomposes when those holders
        // change. The splash flag is true only while a splash variant is set and warmup is
        // unfinished: a set variant with warmup false gives true, and it turns false once warmup
        // completes. The permission notice shows only outside the UI test shell, without the
        // permission, and before dismissal: all three false gives true. Unkeyed remember blocks
        // build their lambdas once per key scope; they capture holders rather than values, so they
        // still act on current state.
        HomeScreen(
            homeRepository,
            contentRepository,
            regionRepository,
            routeRepository,
            tripRepository,
            safetyRepository,
            savedHomeRegionState.value,
            autoLocatedRegionState.value,
            launchSplashVariantState.value != null &&
                !isHomeLaunchWarmupCompleteState.value,
            uiTestScreen?.toHomeInitialDestination(),
            isLoggedIn,
            pendingHomeRecoveryActionState.value,
            remember(isLoggedIn, navController, authSessionManager, appContext) {
                {
                    // After login the user is sent back to the Home tab's route.
                    requestLogin(
                        isLoggedIn,
                        navController,
                        authSessionManager,
                        appContext,
                        publishErrorMessageState,
                        showPublishOverlayState,
                        paymentRecoverySecurityMessageState,
                        tripJoinShareCodeState,
                        tripOpenIdState,
                        profileOrderCenterRequestNonceState,
                        pendingHomeRecoveryActionState,
                        pendingGuideRecoveryActionState,
                        pendingAuthRecoveryActionState,
                        showLoginOverlayState,
                        AuthRecoveryAction.NavigateToTab(AppTab.Home.route),
                    )
                }
            },
            remember {
                { action: AuthRecoveryAction.Home ->
                    if (pendingHomeRecoveryActionState.value == action) {
                        // Clears the pending action only if it is still the one HomeScreen reports
                        // as handled. If pending is A and HomeScreen reports A, pending becomes
                        // null; if B replaced A before the report for A arrived, B stays pending
                        // and is not lost. The match uses the equals of AuthRecoveryAction.Home.
                        pendingHomeRecoveryActionState.value = null
                    }
                }
            },
            remember {
                { presented: Boolean ->
                    isHomeSecondaryPresentedState.value = presented
                }
            },
            remember {
                { hidden: Boolean ->
                    isHomeTabBarHiddenState.value = hidden
                }
            },
            remember {
                { handler: (() -> Boolean)? -> businessBackHandlers.updateBusinessBackHandler(AppTab.Home, handler) }
            },
            remember(coroutineScope, homeLaunchStateStore, homeRepository, guideRepository) {
                { region: HomeSavedRegion ->
                    coroutineScope.launch {
                        // launch returns at once, so the callback does not wait for the commit to
                        // finish, and commitSharedLandingRegion runs later on coroutineScope. It
                        // receives the saved-region, auto-located-region, declined-city,
                        // pending-city and discovery-warmup holders by reference, so it reads and
                        // writes the same state this screen reads. Two quick selections start two
                        // separate coroutines, and nothing in this callback orders them.
                        commitSharedLandingRegion(
                            region = region,
                            savedHomeRegion = savedHomeRegionState,
                            homeLaunchStateStore = homeLaunchStateStore,
                            autoLocatedRegion = autoLocatedRegionState,
                            declinedAutoLocateCityCode = declinedAutoLocateCityCodeState,
                            pendingAutoLocateCity = pendingAutoLocateCityState,
                            hasDiscoveryLandingWarmup = hasDiscoveryLandingWarmupState,
                            lastDiscoveryWarmupRegionCode = lastDiscoveryWarmupRegionCodeState,
                            homeRepository = homeRepository,
                            guideRepository = guideRepository,
                        )
                    }
                    // Makes Unit the lambda's last expression, so its inferred type is
                    // (HomeSavedRegion) -> Unit rather than one that returns the Job from launch,
                    // which is the type the HomeScreen parameter takes.
                    Unit
                }
            },
            !isUiTestShell && !isLocationPermissionGrantedState.value && !hasDismissedLocationPermissionNoticeState.value,
            topLevelContentBottomPadding.dp,
            remember(isUiTestShell, locationPermissionChecker, appContext, coroutineScope, homeRepository, guideRepository, locationPermissionRequestStore, currentTimeProvider, currentCityResolver, tiandituWebService, routeMapPlaceService, routeMapCurrentLocationStore, regionRepository, homeLaunchStateStore, shouldShowLocationPermissionRationale, locationPermissionLauncher) {
                // Built inside a keyed remember, so the same instance is reused until one of the
                // listed inputs changes, such as the permission launcher, the city resolver or the
                // coroutine scope. The MutableState holders passed after them are not keys; they
                // are stable references that the helper reads and writes live, so a change in
                // their values needs no rebuild.
                TriptzAppTriptzRootClosure25x1x1x1x1x7x1(
                    isUiTestShell,
                    locationPermissionChecker,
                    appContext,
                    coroutineScope,
                    locationPermissionRequestStore,
                    shouldShowLocationPermissionRationale,
                    locationPermissionLauncher,
                    isLocationPermissionGrantedState,
                    homeRepository,
                    isHomeLaunchWarmupCompleteState,
                    savedHomeRegionState,
                    guideRepository,
                    lastDiscoveryWarmupRegionCodeState,
                    hasDiscoveryLandingWarmupState,
                    inFlightAutoLocateJobState,
                    currentTimeProvider,
                    lastAutoLocateAtMillisState,
                    autoLocatedRegionState,
                    routeMapRuntimeConfigState,
                    currentCityResolver,
                    tiandituWebService,
                    routeMapPlaceService,
                    routeMapCurrentLocationStore,
                    regionRepository,
                    declinedAutoLocateCityCodeState,
                    pendingAutoLocateCityState,
                    homeLaunchStateStore,
                    showLocationPermissionSettingsGuideState,
                )
            },
            remember {
                // Dismissing only sets the flag, so once dismissed the notice stays hidden until
                // this state is reset.
                { hasDismissedLocationPermissionNoticeState.value = true }
            },
        )
        }
    }
}
