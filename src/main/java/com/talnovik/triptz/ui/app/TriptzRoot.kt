/*
 * Assembles the app's Compose shell from a full set of repositories, stores and services. Two
 * entry points forward those dependencies in a fixed order to helpers whose results are invoked at
 * once; the first unwraps every nullable repository with a non-null assertion and supplies
 * defaults for the location store and the realtime-session factory. TriptzRoot keeps all shell
 * state as remembered MutableState objects and passes the same objects to the navigation
 * destinations, overlays, permission launchers and lifecycle observers, so a write from any one of
 * them recomposes the rest. Effects keyed on the session restore it, route its events, bind and
 * sync push, and replay deep links only after the restore finishes. Overlays and dialogs are
 * children of one Box after the NavHost, so each later one draws above the earlier ones and the
 * launch splash, declared last, covers everything.
 */
package com.talnovik.triptz.ui.app

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navDeepLink
import androidx.navigation.navArgument
import androidx.navigation.NavType
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.location.LocationPermissionRequestStore
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.location.RouteMapCurrentLocationStore
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.core.notification.NotificationPermissionRequestStore
import com.talnovik.triptz.core.umeng.PrivacyConsentStore
import com.talnovik.triptz.core.umeng.UmengSdkManager
import com.talnovik.triptz.feature.appdocuments.AppDocumentRepository
import com.talnovik.triptz.feature.appdocuments.LegalConsentGate
import com.talnovik.triptz.feature.auth.AuthRepository
import com.talnovik.triptz.feature.config.AppComplianceRuntimeConfig
import com.talnovik.triptz.feature.config.AppRuntimeConfigRepository
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.config.normalizedForAndroid
import com.talnovik.triptz.feature.content.ContentRepository
import com.talnovik.triptz.feature.feedback.FeedbackRepository
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeLaunchStateStore
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.HomeSavedRegion
import com.talnovik.triptz.feature.home.toHomeSavedRegion
import com.talnovik.triptz.feature.im.ImRealtimeSession
import com.talnovik.triptz.feature.im.ImRepository
import com.talnovik.triptz.feature.membership.MembershipCenterRoute
import com.talnovik.triptz.feature.membership.MembershipFlow
import com.talnovik.triptz.feature.membership.MembershipRepository
import com.talnovik.triptz.feature.message.MessageRepository
import com.talnovik.triptz.feature.order.OrderRepository
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.profile.ProfileRepository
import com.talnovik.triptz.feature.profile.ProfileWarmupCoordinator
import com.talnovik.triptz.feature.publish.PublishOverlay
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.route.RouteRepository
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.trip.TripConfirmDialog
import com.talnovik.triptz.feature.trip.TripInviteClipboardGate
import com.talnovik.triptz.feature.trip.TripRepository
import com.talnovik.triptz.feature.update.AppUpdateCheckResult
import com.talnovik.triptz.feature.update.AppUpdateDialog
import com.talnovik.triptz.feature.update.AppUpdateDialogActionState
import com.talnovik.triptz.feature.update.AppUpdateDownloader
import com.talnovik.triptz.feature.update.AppUpdateInstaller
import com.talnovik.triptz.feature.update.AppUpdateRepository
import com.talnovik.triptz.ui.map.LocalRouteMapCurrentLocation
import com.talnovik.triptz.ui.map.LocalRouteMapCurrentLocationStore
import com.talnovik.triptz.ui.map.LocalRouteMapPlaceService
import com.talnovik.triptz.ui.map.LocalRouteMapRuntimeConfig
import com.talnovik.triptz.ui.map.maplibre.warmOpenFreeMapResourcesIfAllowed
import com.talnovik.triptz.ui.map.LocalTiandituWebService
import com.talnovik.triptz.ui.navigation.AppBackCoordinator
import com.talnovik.triptz.ui.navigation.AppRoutes
import com.talnovik.triptz.ui.navigation.AppTab
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess
import com.talnovik.triptz.ui.session.LocalAuthenticatedSessionAccess
import com.talnovik.triptz.ui.testing.LocalAppTestFixturesEnabled
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The argument order of [TriptzApp]'s call: the parameter order of [TriptzAppTriptzAppClosure4x1]. */
@Composable
internal fun TriptzAppTriptzAppClosure4(
    privacyConsentStore: PrivacyConsentStore?,
    routeMapCurrentLocationStore: RouteMapCurrentLocationStore?,
    appDocumentRepository: AppDocumentRepository?,
    authSessionManager: AuthSessionManager,
    authRepository: AuthRepository?,
    appRuntimeConfigRepository: AppRuntimeConfigRepository?,
    contentRepository: ContentRepository?,
    homeRepository: HomeRepository?,
    profileRepository: ProfileRepository?,
    profileWarmupCoordinator: ProfileWarmupCoordinator?,
    membershipRepository: MembershipRepository?,
    messageRepository: MessageRepository?,
    orderRepository: OrderRepository?,
    paymentRepository: PaylinkRepository?,
    regionRepository: RegionRepository?,
    routeRepository: RouteRepository?,
    feedbackRepository: FeedbackRepository?,
    safetyRepository: SafetyRepository?,
    tripRepository: TripRepository?,
    guideRepository: GuideRepository?,
    imRepository: ImRepository?,
    appUpdateRepository: AppUpdateRepository?,
    appUpdateDownloader: AppUpdateDownloader?,
    appUpdateInstaller: AppUpdateInstaller?,
    tiandituWebService: TiandituWebService?,
    routeMapPlaceService: RouteMapPlaceService?,
    routeMapRuntimeConfigOverride: RouteMapRuntimeConfig?,
    imRealtimeSessionFactory: (() -> ImRealtimeSession)?,
    umengSdkManager: UmengSdkManager?,
    showLaunchSplash: Boolean,
    deepLinkIntent: Intent?,
    androidUiTestLaunchOptions: AndroidUiTestLaunchOptions?,
    currentTimeProvider: () -> Long,
    routeMapCurrentLocationMaxAgeMillis: Long,
    locationPermissionChecker: (Context) -> Boolean,
    currentCityResolver: (suspend (Context, String) -> ResolvedCity?)?,
    shouldShowLocationPermissionRationale: (Context) -> Boolean,
) {
    // The shell needs every repository; only the consent store, the overrides and the SDK may be
    // absent.
    TriptzAppSurfaceContent(
        privacyConsentStore,
        routeMapCurrentLocationStore ?: remember { RouteMapCurrentLocationStore() },
        appDocumentRepository!!,
        authSessionManager,
        authRepository!!,
        appRuntimeConfigRepository!!,
        contentRepository!!,
        homeRepository!!,
        profileRepository!!,
        profileWarmupCoordinator!!,
        membershipRepository!!,
        messageRepository!!,
        orderRepository!!,
        paymentRepository!!,
        regionRepository!!,
        routeRepository!!,
        feedbackRepository!!,
        safetyRepository!!,
        tripRepository!!,
        guideRepository!!,
        imRepository!!,
        appUpdateRepository!!,
        appUpdateDownloader!!,
        appUpdateInstaller!!,
        tiandituWebService,
        routeMapPlaceService!!,
        routeMapRuntimeConfigOverride,
        imRealtimeSessionFactory ?: { null },
        umengSdkManager,
        showLaunchSplash,
        deepLinkIntent,
        androidUiTestLaunchOptions,
        currentTimeProvider,
        routeMapCurrentLocationMaxAgeMillis,
        locationPermissionChecker,
        currentCityResolver,
        shouldShowLocationPermissionRationale,
    )()
}

/**
 * Takes the dependencies already non-null and passes every one, in its own parameter order, to
 * TriptzAppTriptzAppClosure4x1. The value that call returns is invoked at once with no arguments.
 * Nothing is checked or defaulted here, unlike the nullable entry point above, so callers must
 * supply a location store and a realtime-session factory themselves.
 */
@Composable
internal fun TriptzAppContent(
    privacyConsentStore: PrivacyConsentStore?,
    routeMapCurrentLocationStore: RouteMapCurrentLocationStore,
    appDocumentRepository: AppDocumentRepository,
    authSessionManager: AuthSessionManager,
    authRepository: AuthRepository,
    appRuntimeConfigRepository: AppRuntimeConfigRepository,
    contentRepository: ContentRepository,
    homeRepository: HomeRepository,
    profileRepository: ProfileRepository,
    profileWarmupCoordinator: ProfileWarmupCoordinator,
    membershipRepository: MembershipRepository,
    messageRepository: MessageRepository,
    orderRepository: OrderRepository,
    paymentRepository: PaylinkRepository,
    regionRepository: RegionRepository,
    routeRepository: RouteRepository,
    feedbackRepository: FeedbackRepository,
    safetyRepository: SafetyRepository,
    tripRepository: TripRepository,
    guideRepository: GuideRepository,
    imRepository: ImRepository,
    appUpdateRepository: AppUpdateRepository,
    appUpdateDownloader: AppUpdateDownloader,
    appUpdateInstaller: AppUpdateInstaller,
    tiandituWebService: TiandituWebService?,
    routeMapPlaceService: RouteMapPlaceService,
    routeMapRuntimeConfigOverride: RouteMapRuntimeConfig?,
    imRealtimeSessionFactory: () -> ImRealtimeSession?,
    umengSdkManager: UmengSdkManager?,
    showLaunchSplash: Boolean,
    deepLinkIntent: Intent?,
    androidUiTestLaunchOptions: AndroidUiTestLaunchOptions?,
    currentTimeProvider: () -> Long,
    routeMapCurrentLocationMaxAgeMillis: Long,
    locationPermissionChecker: (Context) -> Boolean,
    currentCityResolver: (suspend (Context, String) -> ResolvedCity?)?,
    shouldShowLocationPermissionRationale: (Context) -> Boolean,
) {
    // The trailing () invokes the value the helper returns, inside this composition. Omitting it
    // would build that value and then draw nothing.
    TriptzAppTriptzAppClosure4x1(
        privacyConsentStore, routeMapCurrentLocationStore, appDocumentRepository, authSessionManager,
        authRepository, appRuntimeConfigRepository, contentRepository, homeRepository, profileRepository,
        profileWarmupCoordinator, membershipRepository, messageRepository, orderRepository, paymentRepository,
        regionRepository, routeRepository, feedbackRepository, safetyRepository, tripRepository, guideRepository,
        imRepository, appUpdateRepository, appUpdateDownloader, appUpdateInstaller, tiandituWebService,
        routeMapPlaceService, routeMapRuntimeConfigOverride, imRealtimeSessionFactory, umengSdkManager,
        showLaunchSplash, deepLinkIntent, androidUiTestLaunchOptions, currentTimeProvider,
        routeMapCurrentLocationMaxAgeMillis, locationPermissionChecker, currentCityResolver,
        shouldShowLocationPermissionRationale,
    )()
}

/**
 * The app shell: the navigation graph with the bottom bar, the login and publish overlays, the
 * splash, session restore and deep-link intake, back handling, the lifecycle observers, and the
 * composition locals that screens read.
 */
@Composable
internal fun TriptzRoot(
    authSessionManager: AuthSessionManager,
    authRepository: AuthRepository,
    appDocumentRepository: AppDocumentRepository,
    appRuntimeConfigRepository: AppRuntimeConfigRepository,
    contentRepository: ContentRepository,
    homeRepository: HomeRepository,
    profileRepository: ProfileRepository,
    profileWarmupCoordinator: ProfileWarmupCoordinator,
    membershipRepository: MembershipRepository,
    messageRepository: MessageRepository,
    orderRepository: OrderRepository,
    paymentRepository: PaylinkRepository,
    regionRepository: RegionRepository,
    routeRepository: RouteRepository,
    feedbackRepository: FeedbackRepository,
    safetyRepository: SafetyRepository,
    tripRepository: TripRepository,
    guideRepository: GuideRepository,
    imRepository: ImRepository,
    appUpdateRepository: AppUpdateRepository,
    appUpdateDownloader: AppUpdateDownloader,
    appUpdateInstaller: AppUpdateInstaller,
    tiandituWebService: TiandituWebService?,
    routeMapPlaceService: RouteMapPlaceService,
    routeMapRuntimeConfigOverride: RouteMapRuntimeConfig?,
    imRealtimeSessionFactory: () -> ImRealtimeSession?,
    umengSdkManager: UmengSdkManager?,
    showLaunchSplash: Boolean,
    deepLinkIntent: Intent?,
    androidUiTestLaunchOptions: AndroidUiTestLaunchOptions?,
    currentTimeProvider: () -> Long,
    privacyConsentAccepted: Boolean,
    routeMapCurrentLocationStore: RouteMapCurrentLocationStore,
    routeMapCurrentLocationMaxAgeMillis: Long,
    locationPermissionChecker: (Context) -> Boolean,
    currentCityResolver: (suspend (Context, String) -> ResolvedCity?)?,
    shouldShowLocationPermissionRationale: (Context) -> Boolean,
) {
    // The activity context goes to permission checks, launchers and recovery actions. The
    // application context keys the stores remembered below, so they are rebuilt only if that
    // context changes.
    val context = LocalContext.current
    val appContext = context.applicationContext
    // This scope is cancelled when TriptzRoot leaves the composition. It is handed to the
    // observers, launchers and handlers below, so auto-locate, update downloads and region commits
    // started through it stop together with the shell.
    val scope = rememberCoroutineScope()
    val navController = rememberNavController()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Any non-null launch options mark a UI test shell. With it, no random splash is picked, test
    // fixtures are enabled through the composition local, and helpers get the flag so they can
    // skip launch-time work.
    val isUiTestShell = androidUiTestLaunchOptions != null

    // Kept as a State object rather than unwrapped, so helpers that receive it read the current
    // session when they run. isLoggedIn is only this composition's snapshot of it.
    val sessionState = authSessionManager.state.collectAsState()
    val isLoggedIn = sessionState.value.isLoggedIn
    // The back stack entry is null until the NavHost sets its graph, so currentRoute starts out
    // null.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Any route for which tabForRoute gives null counts as Home for the tab bar and back handling,
    // including the null route before the graph exists.
    val selectedTab = AppRoutes.tabForRoute(currentRoute) ?: AppTab.Home
    // The session-event collector below starts once per session manager and outlives many
    // recompositions. Reading the tab through this updated State gives it the tab that is selected
    // now, not the one at launch.
    val latestSelectedTab = rememberUpdatedState(selectedTab)

    // Backed by a private SharedPreferences file of its own name. The same store is shared by the
    // lifecycle handler, the location result, the home and guide destinations and the city-switch
    // commit.
    val homeLaunchStateStore = remember(appContext) {
        HomeLaunchStateStore(appContext.getSharedPreferences("triptz_home_launch_state", Context.MODE_PRIVATE))
    }
    // Both permission request stores are keyed on the application context and remembered, so every
    // screen that asks for a permission shares one instance with the launchers.
    val locationPermissionRequestStore = remember(appContext) { LocationPermissionRequestStore(appContext) }
    val notificationPermissionRequestStore = remember(appContext) { NotificationPermissionRequestStore(appContext) }
    // Created once per composition and shared by the update-lifecycle observer and handleAppBack.
    val appBackCoordinator = remember { AppBackCoordinator() }
    // A snapshot map from tab to a back callback that returns Boolean. The Trips, Guide, Home and
    // Profile destinations receive it and handleAppBack reads it. There is one entry per AppTab
    // key, so a later put for the same tab replaces the earlier callback.
    val businessBackHandlers = remember { mutableStateMapOf<AppTab, () -> Boolean>() }

    // Session-bound requests and overlays.
    val showLoginOverlay = remember { mutableStateOf(false) }
    // The publish overlay and its error text are separate states: the text is read by the overlay
    // while it shows and is written by recovery actions and by the route-creation handler.
    val showPublishOverlay = remember { mutableStateOf(false) }
    val publishErrorMessage = remember { mutableStateOf<String?>(null) }
    // Non-null while the payment-recovery dialog near the end of this function should show; both
    // of that dialog's buttons set it back to null.
    val paymentRecoverySecurityMessage = remember { mutableStateOf<String?>(null) }
    // tripJoinShareCode and tripOpenId are written by recovery actions and the clipboard check,
    // and read by the Trips destination.
    val tripJoinShareCode = remember { mutableStateOf<String?>(null) }
    val tripOpenId = remember { mutableStateOf<String?>(null) }
    // Starts at 0. It is shared with the recovery actions, the payment-recovery, membership and
    // profile destinations, and navigateToOrderCenterFromPaymentRecovery.
    val profileOrderCenterRequestNonce = remember { mutableStateOf(0L) }
    // The generic pending action is handed to requestLogin and to the session-event collector; the
    // Home and Guide variants are typed slots read by those two tabs.
    val pendingAuthRecoveryAction = remember { mutableStateOf<AuthRecoveryAction?>(null) }
    val pendingHomeRecoveryAction = remember { mutableStateOf<AuthRecoveryAction.Home?>(null) }
    val pendingGuideRecoveryAction = remember { mutableStateOf<AuthRecoveryAction.Guide?>(null) }
    // An empty string means no exit prompt. The effect keyed on this value clears it after
    // ExitPromptVisibleMillis, and the Text near the end draws it only while it is non-empty.
    val exitPromptMessage = remember { mutableStateOf("") }
    // The secondary and tab-bar flags are written by their tabs and read by the tab-bar visibility
    // test. isHomeTabBarHidden hides the bar on every top-level route, while the Guide, Trips and
    // Profile flags apply only on their own route.
    val isHomeSecondaryPresented = remember { mutableStateOf(false) }
    val isHomeTabBarHidden = remember { mutableStateOf(false) }
    val isGuideSecondaryPresented = remember { mutableStateOf(false) }
    val isGuideTabBarHidden = remember { mutableStateOf(false) }
    val isTripSecondaryPresented = remember { mutableStateOf(false) }
    val isTripTabBarHidden = remember { mutableStateOf(false) }
    val logoutErrorMessage = remember { mutableStateOf<String?>(null) }
    val isProfileChromeOverlayPresented = remember { mutableStateOf(false) }
    // Together with pushNotificationsEnabled this decides whether the message center shows its
    // notification notice: the notice shows only while push is off and this flag is still false.
    val hasDismissedNotificationPermissionNotice = remember { mutableStateOf(false) }

    // Home landing and location.
    val routeMapRuntimeConfig = remember { mutableStateOf(routeMapRuntimeConfigOverride.normalizedForAndroid()) }
    // Stays null until the backend config arrives, and stays null if that call fails, because
    // runCatching drops the error. The Profile destination reads it.
    val complianceConfig = remember { mutableStateOf<AppComplianceRuntimeConfig?>(null) }
    // savedHomeRegion is the region committed for the landing; autoLocatedRegion is the last city
    // resolved from location.
    val savedHomeRegion = remember { mutableStateOf<HomeSavedRegion?>(null) }
    val autoLocatedRegion = remember { mutableStateOf<ResolvedCity?>(null) }
    // The code of a city the user refused to switch to. pendingAutoLocateCity, when non-null,
    // shows the switch prompt near the end of this function.
    val declinedAutoLocateCityCode = remember { mutableStateOf<String?>(null) }
    val pendingAutoLocateCity = remember { mutableStateOf<ResolvedCity?>(null) }
    val hasDiscoveryLandingWarmup = remember { mutableStateOf(false) }
    val lastDiscoveryWarmupRegionCode = remember { mutableStateOf<String?>(null) }
    // Holds the running auto-locate Deferred, if any. It is shared by the permission result, the
    // lifecycle handler and the home and guide destinations, together with the time of the last
    // auto-locate.
    val inFlightAutoLocateJob = remember { mutableStateOf<Deferred<ResolvedCity?>?>(null) }
    val lastAutoLocateAtMillis = remember { mutableStateOf<Long?>(null) }
    // Checked once at first composition. Afterwards it changes only through the permission result
    // and the lifecycle handler, which receive this state.
    val isLocationPermissionGranted = remember { mutableStateOf(locationPermissionChecker(context)) }
    // The splash passes this as isReady, so the splash waits for the home warm-up to report
    // completion.
    val isHomeLaunchWarmupComplete = remember { mutableStateOf(false) }
    val homeForegroundStarted = remember { mutableStateOf(false) }
    val hasDismissedLocationPermissionNotice = remember { mutableStateOf(false) }
    val showLocationPermissionSettingsGuide = remember { mutableStateOf(false) }
    // A random variant is picked once per composition, and only when the caller asked for a splash
    // outside a test shell. Null means no splash, and the splash's onFinished sets it back to
    // null.
    val launchSplashVariant = remember {
        mutableStateOf(if (showLaunchSplash && !isUiTestShell) LaunchSplashVariant.entries.random() else null)
    }

    // Push and update.
    val pushNotificationsEnabled = remember { mutableStateOf(false) }
    val notificationPermissionBlocked = remember { mutableStateOf(false) }
    // A key of the push sync effect, so each new value sends the device token again even when
    // nothing else changed.
    val pushResumeCount = remember { mutableStateOf(0) }
    // The update dialog's download and install progress, starting Idle. triptzRootHandleUpdateNow
    // and the update-lifecycle observer write it.
    val appUpdateDialogActionState = remember { mutableStateOf<AppUpdateDialogActionState>(AppUpdateDialogActionState.Idle) }
    val lastUpdateCheckAtMillis = remember { mutableStateOf<Long?>(null) }
    // The version code the user last dismissed. It is set from the dialog's onDismiss and handed
    // to the update observer together with the last check time and the result.
    val dismissedAppUpdateVersionCode = remember { mutableStateOf<Int?>(null) }
    val updateCheckResult = remember { mutableStateOf<AppUpdateCheckResult?>(null) }

    // The result callback gets the raw grant map along with all landing and location state, so a
    // grant can refresh the permission flag and start location and warm-up work from one place.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grantResults ->
        onLocationPermissionResult(
            locationPermissionChecker, context, locationPermissionRequestStore, scope, isLocationPermissionGranted,
            homeRepository, isHomeLaunchWarmupComplete, savedHomeRegion, guideRepository,
            lastDiscoveryWarmupRegionCode, hasDiscoveryLandingWarmup, inFlightAutoLocateJob, currentTimeProvider,
            lastAutoLocateAtMillis, autoLocatedRegion, routeMapRuntimeConfig, currentCityResolver, tiandituWebService,
            routeMapPlaceService, routeMapCurrentLocationStore, regionRepository, declinedAutoLocateCityCode,
            pendingAutoLocateCity, homeLaunchStateStore, grantResults,
        )
    }
    // The result is written straight into pushNotificationsEnabled; a denial sets it to false.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> pushNotificationsEnabled.value = granted }

    // Session restore at launch, then the events that end a session.
    LaunchedEffect(authSessionManager) { authSessionManager.restoreFromStore() }
    // Runs once per session manager for as long as the shell stays composed. Each event goes to a
    // handler built from the updated tab, the generic pending action, the nav controller and the
    // login-overlay flag.
    LaunchedEffect(authSessionManager) {
        authSessionManager.events.collect(
            TriptzAppTriptzRootClosure4x1x1(latestSelectedTab, pendingAuthRecoveryAction, navController, showLoginOverlay),
        )
    }
    // The runtime config from the backend, unless a caller fixed the map config.
    LaunchedEffect(appRuntimeConfigRepository) {
        // Runs once per repository instance. On failure both configs keep their current values.
        runCatching { appRuntimeConfigRepository.getAndroidConfig() }.onSuccess { config ->
            complianceConfig.value = config.compliance
            // A caller's override always wins: only the compliance part of the backend answer is
            // taken, and the map config is left alone.
            if (routeMapRuntimeConfigOverride == null) {
                routeMapRuntimeConfig.value = config.routeMap.normalizedForAndroid()
            }
        }
    }
    // OpenFreeMap's style assets are warmed once the map config picks them and consent is given.
    LaunchedEffect(routeMapRuntimeConfig.value, privacyConsentAccepted) {
        // Rerun whenever the map config or consent changes, so warming starts once both allow it.
        // The helper also gets the test-shell flag.
        warmOpenFreeMapResourcesIfAllowed(routeMapRuntimeConfig.value, privacyConsentAccepted, isUiTestShell)
    }
    // The push SDK starts only with consent, as its manager checks.
    LaunchedEffect(umengSdkManager, privacyConsentAccepted) {
        // Nothing runs without consent or without an SDK manager. Withdrawing consent reruns the
        // effect but calls nothing.
        if (privacyConsentAccepted) umengSdkManager?.initializeIfPermitted()
    }
    // Rerun on login and on each identity change; a session without an identity binds nothing.
    LaunchedEffect(isLoggedIn, sessionState.value.userIdentity) {
        val userId = sessionState.value.userIdentity
        if (isLoggedIn && userId != null) umengSdkManager?.bindUser(userId)
    }
    // The push token goes to the backend for the signed-in user, and again on each resume.
    val pushDeviceToken = remember(umengSdkManager) { umengSdkManager?.deviceTokenUpdates ?: MutableStateFlow(null) }.collectAsState()
    // Push permission is not a key here. A change in pushNotificationsEnabled alone waits for the
    // next resume count or token change before it reaches the backend.
    LaunchedEffect(isLoggedIn, sessionState.value.userIdentity, pushDeviceToken.value, pushResumeCount.value) {
        val userId = sessionState.value.userIdentity
        val token = pushDeviceToken.value
        if (isLoggedIn && userId != null && token != null) {
            // Sent only with a signed-in identity and a token; until the SDK emits a token,
            // nothing is synced.
            syncPushDevice(profileRepository, userId, token, pushNotificationsEnabled.value)
        }
    }

    // Deep links from the launch intent and from later intents, once the session is restored.
    LaunchedEffect(deepLinkIntent, sessionState.value.hasRestored) {
        // Keyed on hasRestored, so an intent that arrives before the restore waits here and is
        // handled once the restore sets the flag.
        if (!sessionState.value.hasRestored) return@LaunchedEffect
        // Intents with no data string, or whose string fromDeepLink cannot map, are ignored.
        val action = deepLinkIntent?.dataString?.let(AuthRecoveryAction::fromDeepLink) ?: return@LaunchedEffect
        // The manager's current state is read rather than the composed isLoggedIn, so a login that
        // finished after this composition counts. Actions that canOpenWithoutLogin accepts run
        // even when signed out.
        if (authSessionManager.state.value.isLoggedIn || canOpenWithoutLogin(action)) {
            performRecoveryAction(
                navController, authSessionManager, context, publishErrorMessage, showPublishOverlay,
                paymentRecoverySecurityMessage, tripJoinShareCode, tripOpenId, profileOrderCenterRequestNonce,
                pendingHomeRecoveryAction, pendingGuideRecoveryAction, action,
            )
        } else {
            // Every recovery slot plus the pending action and the login-overlay flag go along, so
            // the action can be kept for after sign-in.
            requestLogin(
                false, navController, authSessionManager, context, publishErrorMessage, showPublishOverlay,
                paymentRecoverySecurityMessage, tripJoinShareCode, tripOpenId, profileOrderCenterRequestNonce,
                pendingHomeRecoveryAction, pendingGuideRecoveryAction, pendingAuthRecoveryAction, showLoginOverlay, action,
            )
        }
    }

    // The message center link is a NavHost deep link: the launch intent is matched when the graph is
    // set, later intents (a notification tapped while running) here.
    val launchIntent = remember { deepLinkIntent }
    // The launch intent itself is skipped by identity, since NavHost matches it against the
    // message center deep link when the graph is set. Only a later, different intent with scheme
    // "triptz" and host "messages" is handed to handleDeepLink here.
    LaunchedEffect(deepLinkIntent) {
        val intent = deepLinkIntent ?: return@LaunchedEffect
        if (intent !== launchIntent && intent.data?.scheme == "triptz" && intent.data?.host == "messages") {
            navController.handleDeepLink(intent)
        }
    }

    // Lifecycle: the home warm-up on each foreground start, push state and the update check on resume.
    DisposableEffect(lifecycleOwner) {
        // Every lifecycle event reaches onHomeLifecycleEvent, which decides what each one does. An
        // observer added to a lifecycle that is already started also receives the catch-up events
        // up to the current state.
        val observer = LifecycleEventObserver { owner, event ->
            onHomeLifecycleEvent(
                isUiTestShell, locationPermissionChecker, context, homeLaunchStateStore, homeRepository, scope,
                homeForegroundStarted, isLocationPermissionGranted, savedHomeRegion, isHomeLaunchWarmupComplete,
                locationPermissionRequestStore, guideRepository, lastDiscoveryWarmupRegionCode, hasDiscoveryLandingWarmup,
                inFlightAutoLocateJob, currentTimeProvider, lastAutoLocateAtMillis, autoLocatedRegion, routeMapRuntimeConfig,
                currentCityResolver, tiandituWebService, routeMapPlaceService, routeMapCurrentLocationStore,
                regionRepository, declinedAutoLocateCityCode, pendingAutoLocateCity, owner, event,
            )
        }
        // Removed on dispose, so a new lifecycle owner never leaves an old observer calling into a
        // disposed composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // A trip invite token copied elsewhere is offered on resume, once signed in.
    val inviteClipboardGate = remember { TripInviteClipboardGate() }
    val pendingInviteShareCode = remember { mutableStateOf<String?>(null) }
    val pendingInviteTripName = remember { mutableStateOf<String?>(null) }
    // Keyed on isLoggedIn, so the observer is replaced whenever the login flag changes. Because a
    // newly added observer is caught up to the current state, signing in while the screen is
    // resumed delivers ON_RESUME at once and runs the clipboard check.
    DisposableEffect(lifecycleOwner, isLoggedIn) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Takes the login flag captured when this observer was built, together with the
                // gate and the pending share code and trip name that the invite dialog reads.
                scheduleClipboardInviteCheck(
                    scope, isLoggedIn, context, inviteClipboardGate, tripJoinShareCode, pendingInviteShareCode,
                    pendingInviteTripName, tripRepository,
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The helper registers its own observer and returns the disposal that DisposableEffect needs;
    // it may change pushResumeCount, which triggers a push re-sync.
    DisposableEffect(lifecycleOwner) {
        observePushNotificationState(lifecycleOwner, context, pushNotificationsEnabled, pushResumeCount)
    }
    // Same pattern for update checks: the helper registers and removes its observer and fills
    // updateCheckResult and the dialog state.
    DisposableEffect(lifecycleOwner) {
        observeAppUpdateLifecycle(
            lifecycleOwner, appBackCoordinator, appUpdateRepository, currentTimeProvider, isUiTestShell, scope,
            appUpdateDialogActionState, lastUpdateCheckAtMillis, updateCheckResult, dismissedAppUpdateVersionCode,
            context, appUpdateDownloader,
        )
    }
    // Notifications are asked for once the user is signed in.
    LaunchedEffect(isLoggedIn) {
        // Runs each time isLoggedIn becomes true; the request store and the test-shell flag are
        // passed along, and the result also sets the blocked flag.
        if (isLoggedIn) {
            requestNotificationAccess(
                isUiTestShell, context, notificationPermissionRequestStore, notificationPermissionLauncher,
                pushNotificationsEnabled, notificationPermissionBlocked,
            )
        }
    }

    // Keyed on the message text, so setting the same text again while it shows does not restart
    // the delay; the original delay still clears it.
    LaunchedEffect(exitPromptMessage.value) {
        if (exitPromptMessage.value.isNotEmpty()) {
            delay(ExitPromptVisibleMillis)
            exitPromptMessage.value = ""
        }
    }

    // Rebuilt whenever the session state value changes. isCurrent is passed as a function
    // reference, so screens that hold an older access object still ask the manager at the time
    // they check.
    val sessionAccess = remember(sessionState.value) {
        AuthenticatedSessionAccess(owner = authSessionManager.currentOwner(), isCurrent = authSessionManager::isCurrent)
    }
    // The locals below are read by screens inside the NavHost; the current-location local is the
    // coordinate of the store's latest snapshot, or null while there is none.
    CompositionLocalProvider(
        LocalAuthenticatedSessionAccess provides sessionAccess,
        LocalRouteMapRuntimeConfig provides routeMapRuntimeConfig.value,
        LocalTiandituWebService provides tiandituWebService,
        LocalRouteMapPlaceService provides routeMapPlaceService,
        LocalRouteMapCurrentLocationStore provides routeMapCurrentLocationStore,
        LocalRouteMapCurrentLocation provides routeMapCurrentLocationStore.snapshot.collectAsState().value?.coordinate,
        LocalAppTestFixturesEnabled provides isUiTestShell,
    ) {
        // Box children draw in order: the NavHost first, then the tab bar, the overlays and the
        // dialogs, and finally the splash on top.
        Box(modifier = Modifier.fillMaxSize()) {
            // Built in TriptzRoot's own composition and only invoked inside the Home destination,
            // with the destination's scope and back stack entry. Home gets the raw padding float,
            // while the other tabs get it as dp.
            val homeBody = TriptzAppTriptzRootClosure25x1x1x1x1(
                homeRepository, contentRepository, regionRepository, routeRepository, tripRepository, safetyRepository,
                androidUiTestLaunchOptions?.screen, isLoggedIn, navController, authSessionManager, appContext, scope,
                homeLaunchStateStore, guideRepository, isUiTestShell, TopLevelContentBottomPadding,
                locationPermissionChecker, isLocationPermissionGranted, isHomeLaunchWarmupComplete,
                locationPermissionRequestStore, currentTimeProvider, routeMapRuntimeConfig, currentCityResolver,
                tiandituWebService, routeMapPlaceService, routeMapCurrentLocationStore,
                shouldShowLocationPermissionRationale, locationPermissionLauncher, sessionState, savedHomeRegion,
                autoLocatedRegion, launchSplashVariant, pendingHomeRecoveryAction, publishErrorMessage,
                showPublishOverlay, paymentRecoverySecurityMessage, tripJoinShareCode, tripOpenId,
                profileOrderCenterRequestNonce, pendingGuideRecoveryAction, pendingAuthRecoveryAction, showLoginOverlay,
                isHomeSecondaryPresented, isHomeTabBarHidden, businessBackHandlers, declinedAutoLocateCityCode,
                pendingAutoLocateCity, hasDiscoveryLandingWarmup, lastDiscoveryWarmupRegionCode,
                hasDismissedLocationPermissionNotice, inFlightAutoLocateJob, lastAutoLocateAtMillis,
                showLocationPermissionSettingsGuide,
            )
            // Home is the start destination. The message center destination declares three
            // nullable string arguments that default to null, plus the deep link pattern that lets
            // the launch intent open it when the graph is set.
            NavHost(navController = navController, startDestination = AppTab.Home.route) {
                composable(AppTab.Home.route) { entry -> homeBody(this, entry) }
                // Each creation screen gets the login flag and the session state; leaving it is up
                // to the screen.
                composable(AppRoutes.ContentCreate) { entry ->
                    TriptzAppTriptzRootClosure25x1x1x1x10(isLoggedIn, contentRepository, regionRepository, navController, sessionState)(this, entry)
                }
                composable(AppRoutes.RouteEditor) { entry ->
                    TriptzAppTriptzRootClosure25x1x1x1x12(
                        isLoggedIn, routeRepository, regionRepository, androidUiTestLaunchOptions?.screen, homeRepository, navController, sessionState,
                    )(this, entry)
                }
                composable(AppRoutes.TripCreate) { entry ->
                    TriptzAppTriptzRootClosure25x1x1x1x13(isLoggedIn, tripRepository, regionRepository, navController, sessionState)(this, entry)
                }
                // The payment-recovery screen gets every recovery slot and the login pieces, so it
                // can go on to other actions or ask for a login.
                composable(AppRoutes.PaymentRecovery) { entry ->
                    TriptzAppTriptzRootClosure25x1x1x1x15(
                        isLoggedIn, paymentRepository, androidUiTestLaunchOptions?.screen, navController, authSessionManager,
                        context, sessionState, profileOrderCenterRequestNonce, publishErrorMessage, showPublishOverlay,
                        paymentRecoverySecurityMessage, tripJoinShareCode, tripOpenId, pendingHomeRecoveryAction,
                        pendingGuideRecoveryAction, pendingAuthRecoveryAction, showLoginOverlay,
                    )(this, entry)
                }
                // Back pops one entry; onBackToOrders goes to the order center through the same
                // helper the payment dialog uses.
                composable(MembershipCenterRoute) {
                    MembershipFlow(
                        membershipRepository = membershipRepository,
                        paymentRepository = paymentRepository,
                        onBack = { navController.popBackStack() },
                        onBackToOrders = { navigateToOrderCenterFromPaymentRecovery(navController, profileOrderCenterRequestNonce) },
                    )
                }
                // The other tabs' screens join the graph with their features.
                composable(
                    AppRoutes.MessageCenterRoute,
                    arguments = listOf("tab", "imConversationId", "conversationId").map { name ->
                        navArgument(name) { type = NavType.StringType; nullable = true; defaultValue = null }
                    },
                    deepLinks = listOf(navDeepLink { uriPattern = AppRoutes.MessageCenterDeepLink }),
                ) { entry ->
                    TriptzAppTriptzRootClosure25x1x1x1x9(
                        isLoggedIn, messageRepository, imRepository, imRealtimeSessionFactory, safetyRepository,
                        !pushNotificationsEnabled.value && !hasDismissedNotificationPermissionNotice.value, isUiTestShell,
                        context, pushNotificationsEnabled, notificationPermissionRequestStore, notificationPermissionLauncher,
                        navController, authSessionManager, sessionState, notificationPermissionBlocked,
                        hasDismissedNotificationPermissionNotice, publishErrorMessage, showPublishOverlay,
                        paymentRecoverySecurityMessage, tripJoinShareCode, tripOpenId, profileOrderCenterRequestNonce,
                        pendingHomeRecoveryAction, pendingGuideRecoveryAction, pendingAuthRecoveryAction, showLoginOverlay,
                    )(this, entry)
                }
                // TopLevelContentBottomPadding.dp is 96 dp. The Trips tab also gets the clipboard
                // gate, so it shares the gate's state with the resume check.
                composable(AppTab.Trips.route) { entry ->
                    TriptzAppTriptzRootClosure25x1x1x1x2(
                        isLoggedIn, tripRepository, homeRepository, regionRepository, profileRepository, safetyRepository,
                        guideRepository, androidUiTestLaunchOptions?.screen, TopLevelContentBottomPadding.dp, inviteClipboardGate, sessionState,
                        tripJoinShareCode, tripOpenId, isTripSecondaryPresented, isTripTabBarHidden, businessBackHandlers,
                    )(this, entry)
                }
                // Guide shares the landing state with Home (saved and located region, declined
                // city, pending switch, warm-up flags), so a region committed on either tab also
                // holds on the other.
                composable(AppTab.Guide.route) { entry ->
                    TriptzAppTriptzRootClosure25x1x1x1x3(
                        guideRepository, regionRepository, paymentRepository, imRepository, safetyRepository, isLoggedIn,
                        androidUiTestLaunchOptions?.screen, navController, authSessionManager, appContext,
                        TopLevelContentBottomPadding.dp, scope, homeLaunchStateStore, homeRepository, sessionState,
                        savedHomeRegion, autoLocatedRegion, pendingGuideRecoveryAction, publishErrorMessage,
                        showPublishOverlay, paymentRecoverySecurityMessage, tripJoinShareCode, tripOpenId,
                        profileOrderCenterRequestNonce, pendingHomeRecoveryAction, pendingAuthRecoveryAction,
                        showLoginOverlay, isGuideSecondaryPresented, isGuideTabBarHidden, businessBackHandlers,
                        declinedAutoLocateCityCode, pendingAutoLocateCity, hasDiscoveryLandingWarmup,
                        lastDiscoveryWarmupRegionCode,
                    )(this, entry)
                }
                // Profile receives every repository and the compliance config, plus the logout
                // error slot and its chrome-overlay flag.
                composable(AppTab.Profile.route) { entry ->
                    TriptzAppTriptzRootClosure25x1x1x1x4(
                        androidUiTestLaunchOptions?.screen, appDocumentRepository, profileRepository, membershipRepository,
                        messageRepository, orderRepository, paymentRepository, regionRepository, routeRepository,
                        feedbackRepository, safetyRepository, contentRepository, homeRepository, tripRepository,
                        guideRepository, imRepository, isLoggedIn, authSessionManager, umengSdkManager, navController,
                        context, TopLevelContentBottomPadding.dp, sessionState, complianceConfig,
                        profileOrderCenterRequestNonce, logoutErrorMessage, publishErrorMessage, showPublishOverlay,
                        paymentRecoverySecurityMessage, tripJoinShareCode, tripOpenId, pendingHomeRecoveryAction,
                        pendingGuideRecoveryAction, pendingAuthRecoveryAction, showLoginOverlay,
                        isProfileChromeOverlayPresented, businessBackHandlers,
                    )(this, entry)
                }
            }
            // Registered after the NavHost, so the shell's back (with the tabs' own back steps) comes
            // before the NavHost's; screens' own back handlers registered later still come first.
            BackHandler {
                // currentRoute and selectedTab are the values from the latest composition. Every
                // overlay flag and the exit prompt are passed along, so one back press can close
                // an overlay or set the prompt text.
                handleAppBack(
                    currentRoute, businessBackHandlers, selectedTab, appBackCoordinator, navController, currentTimeProvider,
                    showLoginOverlay, showPublishOverlay, publishErrorMessage, context, exitPromptMessage,
                )
            }

            // For example, on the Trips route the bar hides when its tab bar is hidden or a
            // secondary screen is open; on Guide only its own hidden flag counts; a non-top-level
            // route hides the bar outright.
            AnimatedVisibility(
                visible = AppRoutes.isTopLevelRoute(currentRoute) && !isHomeTabBarHidden.value &&
                    !(currentRoute == AppTab.Guide.route && isGuideTabBarHidden.value) &&
                    !(currentRoute == AppTab.Trips.route && (isTripTabBarHidden.value || isTripSecondaryPresented.value)) &&
                    !(currentRoute == AppTab.Profile.route && isProfileChromeOverlayPresented.value),
                modifier = Modifier.align(Alignment.BottomCenter),
            ) {
                // The tab bar gets the login and recovery pieces, so tapping a tab can request a
                // login first.
                TriptzAppTriptzRootClosure25x1x4(
                    selectedTab, isLoggedIn, navController, authSessionManager, context, publishErrorMessage,
                    showPublishOverlay, paymentRecoverySecurityMessage, tripJoinShareCode, tripOpenId,
                    profileOrderCenterRequestNonce, pendingHomeRecoveryAction, pendingGuideRecoveryAction,
                    pendingAuthRecoveryAction, showLoginOverlay,
                )(this)
            }

            // Only route creation is asynchronous: it runs in the shell scope with the overlay
            // flag and the error slot, while the content and trip choices close the overlay and
            // then navigate synchronously.
            if (showPublishOverlay.value) {
                PublishOverlay(
                    message = publishErrorMessage.value,
                    onDismiss = { showPublishOverlay.value = false },
                    onCreateRoute = {
                        scope.launch { TriptzAppTriptzRootClosure25x1x7x1x1(routeRepository, navController, showPublishOverlay, publishErrorMessage)(this) }
                    },
                    onCreateContent = {
                        showPublishOverlay.value = false
                        navController.navigate(AppRoutes.ContentCreate)
                    },
                    onCreateTrip = {
                        showPublishOverlay.value = false
                        navController.navigate(AppRoutes.TripCreate)
                    },
                )
            }

            // Drawn 120 dp above the bottom edge, clear of the 96 dp tab bar, and tagged for UI
            // tests.
            if (exitPromptMessage.value.isNotEmpty()) {
                Text(
                    text = exitPromptMessage.value,
                    color = TriptzColors.backgroundPrimary,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 120.dp)
                        .testTag("exit-prompt"),
                )
            }

            // The login overlay gets the pending action and every recovery slot, so a successful
            // sign-in can continue what was asked for.
            AnimatedVisibility(visible = showLoginOverlay.value) {
                TriptzAppTriptzRootClosure25x1x9(
                    authRepository, umengSdkManager, authSessionManager, showLoginOverlay, pendingAuthRecoveryAction,
                    navController, context, publishErrorMessage, showPublishOverlay, paymentRecoverySecurityMessage,
                    tripJoinShareCode, tripOpenId, profileOrderCenterRequestNonce, pendingHomeRecoveryAction,
                    pendingGuideRecoveryAction,
                )(this)
            }

            // Shown only for a result that reports an update. Clearing the result on dismiss
            // removes the dialog, and the stored version code goes back to the update observer.
            updateCheckResult.value?.takeIf { it.hasUpdate }?.let { update ->
                AppUpdateDialog(
                    update = update,
                    forceUpdate = update.forceUpdate,
                    actionState = appUpdateDialogActionState.value,
                    onDismiss = {
                        // A dismissed version stays hidden until a newer one is published.
                        dismissedAppUpdateVersionCode.value = update.latestVersionCode
                        updateCheckResult.value = null
                    },
                    onUpdateNow = {
                        triptzRootHandleUpdateNow(
                            appUpdateInstaller, appUpdateDownloader, scope, appUpdateDialogActionState, context, update,
                        )
                    },
                )
            }

            // Confirm clears the pending code before acting, so the dialog leaves on the next
            // recomposition; it then runs a TripInvite action with that code. Dismiss only clears
            // it, and a missing trip name falls back to a generic message.
            pendingInviteShareCode.value?.let { shareCode ->
                TripConfirmDialog(
                    title = "发现行程邀请",
                    message = pendingInviteTripName.value?.let { "好友邀请你加入「$it」" } ?: "好友邀请你加入行程",
                    confirmLabel = "查看邀请",
                    testTag = "clipboard-invite-prompt",
                    onConfirm = {
                        pendingInviteShareCode.value = null
                        performRecoveryAction(
                            navController, authSessionManager, context, publishErrorMessage, showPublishOverlay,
                            paymentRecoverySecurityMessage, tripJoinShareCode, tripOpenId, profileOrderCenterRequestNonce,
                            pendingHomeRecoveryAction, pendingGuideRecoveryAction, AuthRecoveryAction.TripInvite(shareCode),
                        )
                    },
                    onDismiss = { pendingInviteShareCode.value = null },
                    dismissLabel = "忽略",
                )
            }

            // A located city other than the region picked by hand is offered; the region stays until answered.
            pendingAutoLocateCity.value?.let { city ->
                TripConfirmDialog(
                    title = "切换城市",
                    message = "定位到你在${city.name}，是否切换到${city.name}？",
                    confirmLabel = "切换",
                    testTag = "auto-locate-switch-prompt",
                    onConfirm = {
                        pendingAutoLocateCity.value = null
                        scope.launch {
                            // The prompt is cleared before this runs in the shell scope. The
                            // dismiss path instead records the city code in
                            // declinedAutoLocateCityCode and leaves the current region as it is.
                            commitSharedLandingRegion(
                                savedHomeRegion, homeLaunchStateStore, autoLocatedRegion, declinedAutoLocateCityCode,
                                pendingAutoLocateCity, hasDiscoveryLandingWarmup, lastDiscoveryWarmupRegionCode,
                                homeRepository, guideRepository, city.toHomeSavedRegion(),
                            )
                        }
                    },
                    onDismiss = {
                        declinedAutoLocateCityCode.value = city.code
                        pendingAutoLocateCity.value = null
                    },
                    dismissLabel = "保持当前",
                )
            }

            // A pay/result link that cannot reopen its payment says so until dismissed.
            paymentRecoverySecurityMessage.value?.let { message ->
                TripConfirmDialog(
                    title = "无法打开支付订单",
                    message = message,
                    confirmLabel = "查看订单",
                    testTag = "payment-recovery-security-prompt",
                    onConfirm = {
                        paymentRecoverySecurityMessage.value = null
                        navigateToOrderCenterFromPaymentRecovery(navController, profileOrderCenterRequestNonce)
                    },
                    onDismiss = { paymentRecoverySecurityMessage.value = null },
                    dismissLabel = "知道了",
                )
            }

            // Agreements revised since the user consented are asked for again.
            if (isLoggedIn) LegalConsentGate(repository = appDocumentRepository)

            // Drawn last, so it covers every other layer; it waits for the warm-up flag, and
            // onFinished clears the variant, so the splash does not come back during this
            // composition.
            launchSplashVariant.value?.let { variant ->
                LaunchSplashOverlay(
                    variant = variant,
                    isReady = isHomeLaunchWarmupComplete.value,
                    onFinished = { launchSplashVariant.value = null },
                )
            }
        }
    }
}

/** Room the tab bar takes over the top-level screens, in dp. */
private const val TopLevelContentBottomPadding = 96f
