/*
 * Connects Android lifecycle and permission events to the app's Compose state for three jobs: the
 * home launch warmup, notification permission and in-app update checks. onHomeLifecycleEvent sends
 * ON_START to handleHomeForegroundStart, which sets the started flag, refreshes permission and
 * saved region, and then launches warmupHomeLaunch in the given scope. ON_STOP clears the flag, so
 * the next start repeats the work. requestNotificationAccess chooses between mirroring a granted
 * permission, flagging it blocked, or launching the system request, and the request store
 * remembers whether it asked before. The two DisposableEffectScope helpers register observers that
 * react only to ON_RESUME, and all state lives in MutableState holders the caller shares with the
 * UI.
 */
package com.talnovik.triptz.ui.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.talnovik.triptz.core.location.LocationPermissionRequestStore
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.location.RouteMapCurrentLocationStore
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.core.notification.NotificationPermissionRequestStore
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeLaunchStateStore
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.HomeSavedRegion
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.update.AppUpdateActionStatePolicy
import com.talnovik.triptz.feature.update.AppUpdateCheckResult
import com.talnovik.triptz.feature.update.AppUpdateDialogActionState
import com.talnovik.triptz.feature.update.AppUpdateDownloader
import com.talnovik.triptz.feature.update.AppUpdateRepository
import com.talnovik.triptz.ui.navigation.AppBackCoordinator
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

// Runs the home launch warmup once per foreground session; ON_STOP clears the started flag.
private fun handleHomeForegroundStart(
    skipHomeForegroundStarted: Boolean,
    hasLocationPermission: (Context) -> Boolean,
    context: Context,
    homeLaunchStateStore: HomeLaunchStateStore,
    homeRepository: HomeRepository?,
    scope: kotlinx.coroutines.CoroutineScope,
    homeForegroundStarted: MutableState<Boolean>,
    locationPermissionGranted: MutableState<Boolean>,
    savedHomeRegion: MutableState<HomeSavedRegion?>,
    homeLaunchWarmupComplete: MutableState<Boolean>,
    locationPermissionRequestStore: LocationPermissionRequestStore,
    guideRepository: GuideRepository,
    lastDiscoveryWarmupRegionCode: MutableState<String?>,
    hasDiscoveryLandingWarmup: MutableState<Boolean>,
    autoLocateJob: MutableState<Deferred<ResolvedCity?>?>,
    nowMillis: () -> Long,
    lastAutoLocateAtMillis: MutableState<Long?>,
    autoLocatedRegion: MutableState<ResolvedCity?>,
    mapConfig: MutableState<RouteMapRuntimeConfig>,
    resolveCurrentCity: (suspend (Context, String) -> ResolvedCity?)?,
    routeMapWebService: TiandituWebService?,
    placeSearchService: RouteMapPlaceService,
    currentLocationStore: RouteMapCurrentLocationStore,
    regionRepository: RegionRepository,
    lastDeclinedAutoLocateCityCode: MutableState<String?>,
    pendingAutoLocateConfirmation: MutableState<ResolvedCity?>
) {
    // Both guards are needed: ON_START fires again after every ON_STOP, and the flag keeps a
    // second ON_START (for example, from a re-attached observer) from starting a duplicate warmup
    // in the same session. When skipHomeForegroundStarted is true, nothing here runs and the
    // states keep their current values.
    if (skipHomeForegroundStarted || isHomeForegroundStarted(homeForegroundStarted)) return
    // The flag is set before any work so a re-entrant ON_START during this call already sees it as
    // started.
    setHomeForegroundStarted(homeForegroundStarted, true)
    // Permission is read again on every foreground start because the user may have changed it in
    // settings while the app was stopped.
    setLocationPermissionGranted(locationPermissionGranted, hasLocationPermission(context))
    // readSavedRegion's result goes into the holder as it is, null included. This happens before
    // the launch below, so warmupHomeLaunch, which gets the same holder, starts from the stored
    // region.
    setSavedHomeRegion(savedHomeRegion, homeLaunchStateStore.readSavedRegion())
    // With no home repository there is nothing to warm up, so the warmup is marked complete at
    // once. Otherwise it stays false until warmupHomeLaunch or the catch block below sets it.
    setHomeLaunchWarmupComplete(homeLaunchWarmupComplete, homeRepository == null)
    // The warmup is launched and not awaited, so this function and the ON_START callback that
    // calls it both return at once. The scope is also handed to warmupHomeLaunch as an argument.
    scope.launch {
        try {
            warmupHomeLaunch(
                homeRepository,
                hasLocationPermission,
                context,
                locationPermissionRequestStore,
                scope,
                homeLaunchWarmupComplete,
                savedHomeRegion,
                locationPermissionGranted,
                guideRepository,
                lastDiscoveryWarmupRegionCode,
                hasDiscoveryLandingWarmup,
                autoLocateJob,
                nowMillis,
                lastAutoLocateAtMillis,
                autoLocatedRegion,
                mapConfig,
                resolveCurrentCity,
                routeMapWebService,
                placeSearchService,
                currentLocationStore,
                regionRepository,
                lastDeclinedAutoLocateCityCode,
                pendingAutoLocateConfirmation,
                homeLaunchStateStore
            )
        } catch (throwable: Throwable) {
            // Any failure, including cancellation of the scope, is logged and swallowed. Marking
            // the warmup complete here keeps the home screen from waiting forever on a warmup that
            // will never finish.
            Log.w("TriptzAutoLocate", "首页启动预热异常，继续展示主界面", throwable)
            // When homeRepository was null the flag is already true, so this write only matters
            // when a real warmup fails.
            setHomeLaunchWarmupComplete(homeLaunchWarmupComplete, true)
        }
    }
}

/**
 * Chooses one of three outcomes on API 33 and later. Example: on a first call with the permission
 * missing, hasRequested() is false, so the store is marked and the dialog opens. After a denial
 * where the system still offers a rationale, the dialog opens again. Once it has asked and no
 * rationale is offered, only the blocked flag is set. The dialog's answer goes to whatever
 * callback the caller registered with the launcher, not back into this function.
 */
internal fun requestNotificationAccess(
    skipNotificationPermissionRequest: Boolean,
    context: Context,
    notificationPermissionRequestStore: NotificationPermissionRequestStore,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pushNotificationsEnabled: MutableState<Boolean>,
    notificationPermissionBlocked: MutableState<Boolean>
) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that, nothing
    // is requested and the push state is left unchanged.
    if (skipNotificationPermissionRequest || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    // A granted permission takes precedence over the stored request history, and
    // notificationPermissionBlocked is neither read nor cleared on this path.
    if (
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        // An already granted permission only needs to be mirrored into state; the request store is
        // not touched.
        setPushNotificationsEnabled(pushNotificationsEnabled, true)
        return
    }

    // Without an Activity, for example from a wrapped non-activity context, the rationale cannot
    // be queried and counts as false. After a first request, that sends the flow into the blocked
    // branch.
    val activity = context.findActivity()
    val shouldShowRationale = activity?.let {
        ActivityCompat.shouldShowRequestPermissionRationale(
            it,
            Manifest.permission.POST_NOTIFICATIONS
        )
    } ?: false
    // Already asked and the system no longer offers a rationale: the user has to enable it in settings.
    if (notificationPermissionRequestStore.hasRequested() && !shouldShowRationale) {
        // The launcher is not called here, because the system would return a denial without
        // showing any dialog.
        setNotificationPermissionBlocked(notificationPermissionBlocked, true)
        return
    }

    // The request is recorded before launching, so the next call can tell "never asked" apart from
    // "permanently denied" even if the result callback never runs.
    notificationPermissionRequestStore.markRequested()
    // On this path neither pushNotificationsEnabled nor notificationPermissionBlocked changes.
    // Both keep their values until something reacts to the dialog result.
    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

/**
 * Meant to run inside a DisposableEffect: it registers an ON_RESUME observer and returns the
 * result that the effect block must return. Example: with the counter at 0, resuming, leaving for
 * settings and resuming again leaves it at 2, and the enabled flag holds whatever the second read
 * returned.
 */
internal fun DisposableEffectScope.observePushNotificationState(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    pushNotificationsEnabled: MutableState<Boolean>,
    pushResumeCount: MutableState<Int>
): DisposableEffectResult {
    // Notifications can be turned on or off in system settings while the app is in the background,
    // so the enabled flag is read again on every resume.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // The flag is written before the counter, so code that reacts to a new counter value
            // already reads the refreshed flag.
            setPushNotificationsEnabled(pushNotificationsEnabled, context.arePushNotificationsEnabled())
            // The counter goes up on every resume, even when the enabled value did not change, so
            // observers keyed on it run again each time.
            setPushResumeCount(pushResumeCount, getPushResumeCount(pushResumeCount) + 1)
        }
    }
    // If the lifecycle is already resumed at this point, the observer gets ON_RESUME during
    // registration, so the flag is refreshed right away and not only after the next return to the
    // foreground.
    lifecycleOwner.lifecycle.addObserver(observer)
    // The returned disposal removes this observer from the same lifecycle when the effect leaves
    // composition.
    return TriptzAppTriptzRootLambdaLambdaInlinedOnDisposeClosure213x212x1(lifecycleOwner, observer)
}

/**
 * Uses the same registration pattern as the push observer, but each resume can also start a
 * background update check. All four conditions must hold: a repository exists, the startup check
 * is not skipped, no result is stored yet, and the interval has passed. Example: a last check at
 * 1,000 and a resume at 21,600,999 give a gap of 21,599,999, below 21,600,000, so no check runs; a
 * resume at 21,601,000 gives exactly 21,600,000 and a check launches. Once updateCheckResult holds
 * a value, resumes launch no further check until it is null again.
 */
internal fun DisposableEffectScope.observeAppUpdateLifecycle(
    lifecycleOwner: LifecycleOwner,
    appBackCoordinator: AppBackCoordinator,
    appUpdateRepository: AppUpdateRepository?,
    nowMillis: () -> Long,
    skipStartupUpdateCheck: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    dialogActionState: MutableState<AppUpdateDialogActionState>,
    lastUpdateCheckAtMillis: MutableState<Long?>,
    updateCheckResult: MutableState<AppUpdateCheckResult?>,
    dismissedAppUpdateVersionCode: MutableState<Int?>,
    context: Context,
    appUpdateDownloader: AppUpdateDownloader
): DisposableEffectResult {
    // The back coordinator call and the dialog state recovery run on every resume, even when the
    // update check itself is gated off.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // The back coordinator is notified before the update checks so that any back-handling
            // state reset by a foreground return is in place first.
            appBackCoordinator.onForegroundResumed()
            // Returning to the foreground after an install attempt lets the policy move an
            // "installing" dialog state back to one the user can act on.
            setDialogActionState(
                dialogActionState,
                AppUpdateActionStatePolicy.recoverInstallingAfterForeground(
                    getDialogActionState(dialogActionState)
                )
            )
            // 6 * 60 * 60 * 1000L = 21,600,000 ms. For example, a check at t = 0 blocks resumes
            // until t = 21,600,000. A null previous time always allows a check.
            val now = nowMillis()
            val previousUpdateCheck = getLastUpdateCheck(lastUpdateCheckAtMillis)
            // Check for updates on resume at most once every six hours.
            if (
                appUpdateRepository != null &&
                !skipStartupUpdateCheck &&
                getUpdateCheckResult(updateCheckResult) == null &&
                (previousUpdateCheck == null || now - previousUpdateCheck >= AppUpdateForegroundRecheckIntervalMillis)
            ) {
                // The check runs in the given scope, so the observer returns at once. Every value
                // the check needs, including the downloader and the dismissed-version holder, is
                // handed to the launched block, and nothing is read back here.
                scope.launch(
                    block = TriptzAppTriptzRootObserverClosure17x1x1x1(
                        appUpdateRepository,
                        context,
                        nowMillis,
                        lastUpdateCheckAtMillis,
                        dismissedAppUpdateVersionCode,
                        updateCheckResult,
                        dialogActionState,
                        appUpdateDownloader
                    )
                )
            }
        }
    }
    // Adding the observer to a lifecycle that is already resumed delivers ON_RESUME right away, so
    // a check can start as soon as this is registered.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Returned as the effect's result. It is built from the same owner and observer that were
    // registered above.
    return TriptzAppTriptzRootLambdaLambdaInlinedOnDisposeClosure217x216x1(lifecycleOwner, observer)
}

/**
 * Routes lifecycle events to the home warmup. owner is not used; only event matters. Example:
 * ON_START, ON_STOP, ON_START runs the warmup twice, while ON_START, ON_START with no stop between
 * them runs it once, because the started flag is still set.
 */
internal fun onHomeLifecycleEvent(
    skipHomeForegroundStarted: Boolean,
    hasLocationPermission: (Context) -> Boolean,
    context: Context,
    homeLaunchStateStore: HomeLaunchStateStore,
    homeRepository: HomeRepository?,
    scope: kotlinx.coroutines.CoroutineScope,
    homeForegroundStarted: MutableState<Boolean>,
    locationPermissionGranted: MutableState<Boolean>,
    savedHomeRegion: MutableState<HomeSavedRegion?>,
    homeLaunchWarmupComplete: MutableState<Boolean>,
    locationPermissionRequestStore: LocationPermissionRequestStore,
    guideRepository: GuideRepository,
    lastDiscoveryWarmupRegionCode: MutableState<String?>,
    hasDiscoveryLandingWarmup: MutableState<Boolean>,
    autoLocateJob: MutableState<Deferred<ResolvedCity?>?>,
    nowMillis: () -> Long,
    lastAutoLocateAtMillis: MutableState<Long?>,
    autoLocatedRegion: MutableState<ResolvedCity?>,
    mapConfig: MutableState<RouteMapRuntimeConfig>,
    resolveCurrentCity: (suspend (Context, String) -> ResolvedCity?)?,
    routeMapWebService: TiandituWebService?,
    placeSearchService: RouteMapPlaceService,
    currentLocationStore: RouteMapCurrentLocationStore,
    regionRepository: RegionRepository,
    lastDeclinedAutoLocateCityCode: MutableState<String?>,
    pendingAutoLocateConfirmation: MutableState<ResolvedCity?>,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    // Only ON_START and ON_STOP matter here. Every other event is ignored.
    when (event) {
        // Every ON_START goes to the start handler, which decides from the skip flag and the
        // started flag whether to do any work.
        Lifecycle.Event.ON_START -> {
            handleHomeForegroundStart(
                skipHomeForegroundStarted = skipHomeForegroundStarted,
                hasLocationPermission = hasLocationPermission,
                context = context,
                homeLaunchStateStore = homeLaunchStateStore,
                homeRepository = homeRepository,
                scope = scope,
                homeForegroundStarted = homeForegroundStarted,
                locationPermissionGranted = locationPermissionGranted,
                savedHomeRegion = savedHomeRegion,
                homeLaunchWarmupComplete = homeLaunchWarmupComplete,
                locationPermissionRequestStore = locationPermissionRequestStore,
                guideRepository = guideRepository,
                lastDiscoveryWarmupRegionCode = lastDiscoveryWarmupRegionCode,
                hasDiscoveryLandingWarmup = hasDiscoveryLandingWarmup,
                autoLocateJob = autoLocateJob,
                nowMillis = nowMillis,
                lastAutoLocateAtMillis = lastAutoLocateAtMillis,
                autoLocatedRegion = autoLocatedRegion,
                mapConfig = mapConfig,
                resolveCurrentCity = resolveCurrentCity,
                routeMapWebService = routeMapWebService,
                placeSearchService = placeSearchService,
                currentLocationStore = currentLocationStore,
                regionRepository = regionRepository,
                lastDeclinedAutoLocateCityCode = lastDeclinedAutoLocateCityCode,
                pendingAutoLocateConfirmation = pendingAutoLocateConfirmation
            )
        }

        Lifecycle.Event.ON_STOP -> {
            // The started flag is cleared only when skipping is off, which matches the start path
            // that never sets it when skipping is on. Clearing it lets the next ON_START run the
            // warmup again.
            if (!skipHomeForegroundStarted) {
                // Only the flag is cleared. The warmup launched on start is not cancelled here, so
                // it may still be running when the next ON_START begins another one.
                setHomeForegroundStarted(homeForegroundStarted, false)
            }
        }

        else -> Unit
    }
}
