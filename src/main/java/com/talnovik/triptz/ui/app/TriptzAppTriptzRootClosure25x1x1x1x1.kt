package com.talnovik.triptz.ui.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.cache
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
import com.talnovik.triptz.feature.home.HomeScreen_OPvx_g0
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.route.RouteRepository
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.trip.TripRepository
import com.talnovik.triptz.ui.navigation.AppTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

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
    private val routeMapRuntimeConfigState: MutableState<RouteMapRuntimeConfig?>,
    private val currentCityResolver: suspend (Context, String) -> ResolvedCity?,
    private val tiandituWebService: TiandituWebService,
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
    private val lastAutoLocateAtMillisState: MutableState<Long>,
    private val showLocationPermissionSettingsGuideState: MutableState<Boolean>,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    // Renders the home tab for one navigation entry: reads the shared root state, builds the
    // callbacks the home screen needs and passes them in, and wraps it all in a movable group.
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // Re-keys the home screen whenever the signed-in identity changes.
        composer.startMovableGroup(
            -672935110,
            composer.joinKey(sessionState.value.authGeneration, sessionState.value.userIdentity))
        // The trailing integers are change and stability masks that line up with the argument
        // order. Adding, removing or reordering an argument means these masks and the cache keys
        // have to be rebuilt to match.
        HomeScreen_OPvx_g0(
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
            composer.cache(composer.changed(isLoggedIn) or composer.changedInstance(navController) or composer.changedInstance(authSessionManager) or composer.changedInstance(appContext)) {
                {
                    // This is cached on isLoggedIn, navController, authSessionManager and
                    // appContext only. After login the user is sent back to the Home tab's route.
                    requestLogin(
                        isLoggedIn = isLoggedIn,
                        navController = navController,
                        authSessionManager = authSessionManager,
                        appContext = appContext,
                        publishErrorMessageState = publishErrorMessageState,
                        showPublishOverlayState = showPublishOverlayState,
                        paymentRecoverySecurityMessageState = paymentRecoverySecurityMessageState,
                        tripJoinShareCodeState = tripJoinShareCodeState,
                        tripOpenIdState = tripOpenIdState,
                        profileOrderCenterRequestNonceState = profileOrderCenterRequestNonceState,
                        pendingHomeRecoveryActionState = pendingHomeRecoveryActionState,
                        pendingGuideRecoveryActionState = pendingGuideRecoveryActionState,
                        pendingAuthRecoveryActionState = pendingAuthRecoveryActionState,
                        showLoginOverlayState = showLoginOverlayState,
                        routeOnRestore = AuthRecoveryAction.NavigateToTab(AppTab.Home.route),
                    )
                }
            },
            composer.cache(false) {
                { action: AuthRecoveryAction.Home ->
                    if (pendingHomeRecoveryActionState.value == action) {
                        // The action is cleared only if it is still the pending one. A newer
                        // action that arrived during handling is left in place rather than being
                        // wiped.
                        pendingHomeRecoveryActionState.value = null
                    }
                }
            },
            composer.cache(false) {
                { presented: Boolean ->
                    isHomeSecondaryPresentedState.value = presented
                }
            },
            composer.cache(false) {
                { hidden: Boolean ->
                    isHomeTabBarHiddenState.value = hidden
                }
            },
            composer.cache(false) {
                // The handler is registered under AppTab.Home, so this screen's back handling
                // replaces whatever Home handler was there before and never touches other tabs.
                val tab = AppTab.Home
                val businessBackHandlers = businessBackHandlers
                { handler: () -> Boolean -> businessBackHandlers.updateBusinessBackHandler(tab, handler) }
            },
            composer.cache(composer.changedInstance(coroutineScope) or composer.changedInstance(homeLaunchStateStore) or composer.changedInstance(homeRepository) or composer.changedInstance(guideRepository)) {
                // These values are captured as locals so the lambda holds the values from the
                // moment it was cached. The cache key only covers the scope, the store and the two
                // repositories; the state holders are presumably stable instances.
                val coroutineScope = coroutineScope
                val savedHomeRegionState = savedHomeRegionState
                val homeLaunchStateStore = homeLaunchStateStore
                val autoLocatedRegionState = autoLocatedRegionState
                val declinedAutoLocateCityCodeState = declinedAutoLocateCityCodeState
                val pendingAutoLocateCityState = pendingAutoLocateCityState
                val hasDiscoveryLandingWarmupState = hasDiscoveryLandingWarmupState
                val lastDiscoveryWarmupRegionCodeState = lastDiscoveryWarmupRegionCodeState
                val homeRepository = homeRepository
                val guideRepository = guideRepository
                { region: HomeSavedRegion ->
                    coroutineScope.launch {
                        // Runs in coroutineScope, so the selection still finishes if this
                        // composable leaves composition. Concurrent selections are not serialized
                        // here, so two quick picks can finish in either order.
                        applyManualRegionSelection(
                            region = region,
                            savedHomeRegionState = savedHomeRegionState,
                            homeLaunchStateStore = homeLaunchStateStore,
                            autoLocatedRegionState = autoLocatedRegionState,
                            declinedAutoLocateCityCodeState = declinedAutoLocateCityCodeState,
                            pendingAutoLocateCityState = pendingAutoLocateCityState,
                            hasDiscoveryLandingWarmupState = hasDiscoveryLandingWarmupState,
                            lastDiscoveryWarmupRegionCodeState = lastDiscoveryWarmupRegionCodeState,
                            homeRepository = homeRepository,
                            guideRepository = guideRepository,
                        )
                    }
                    // The launched Job is thrown away so that the lambda returns Unit, matching
                    // the callback type the screen expects.
                    Unit
                }
            },
            !isUiTestShell && !isLocationPermissionGrantedState.value && !hasDismissedLocationPermissionNoticeState.value,
            topLevelContentBottomPadding,
            composer.cache(composer.changed(isUiTestShell) or composer.changed(locationPermissionChecker) or composer.changedInstance(appContext) or composer.changed(isLocationPermissionGrantedState) or composer.changedInstance(coroutineScope) or composer.changedInstance(homeRepository) or composer.changed(isHomeLaunchWarmupCompleteState) or composer.changedInstance(guideRepository) or composer.changedInstance(locationPermissionRequestStore) or composer.changed(currentTimeProvider) or composer.changed(routeMapRuntimeConfigState) or composer.changedInstance(currentCityResolver) or composer.changedInstance(tiandituWebService) or composer.changedInstance(routeMapPlaceService) or composer.changedInstance(routeMapCurrentLocationStore) or composer.changedInstance(regionRepository) or composer.changedInstance(homeLaunchStateStore) or composer.changed(shouldShowLocationPermissionRationale) or composer.changedInstance(locationPermissionLauncher)) {
                // This permission and auto-locate callback is cached on nineteen inputs, so any
                // new dependency it reads must be added to that key list. If one is missing, the
                // callback keeps the old value after that input changes.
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
            composer.cache(false) {
                // Dismissing only sets the flag. The notice argument above is true only when not
                // in the UI test shell, permission is not granted and the notice was not
                // dismissed, so once dismissed it stays hidden until this state is reset.
                val hasDismissedLocationPermissionNoticeState = hasDismissedLocationPermissionNoticeState
                { hasDismissedLocationPermissionNoticeState.value = true }
            },
            composer,
            HomeRepository.`$stable` or (ContentRepository.`$stable` shl 3) or (RegionRepository.`$stable` shl 6) or (RouteRepository.`$stable` shl 9) or (TripRepository.`$stable` shl 12),
            1797120,
            48,
            0,
        )
        // Must pair with the startMovableGroup above; if a branch skipped this call, the
        // composer's group stack would be left unbalanced.
        composer.endMovableGroup()
    }
}
