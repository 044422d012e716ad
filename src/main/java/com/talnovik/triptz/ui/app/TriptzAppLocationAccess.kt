/*
 * Handles location permission for the home screen. requestHomeLocationAccess takes one of three
 * paths: it starts the home warmup directly when permission is held, it shows settings guidance
 * when the permission counts as permanently denied, or it launches the system dialog for fine and
 * coarse location. The dialog's answer comes back through onLocationPermissionResult. That
 * function writes the outcome to the permission state and the request store, then hands follow-up
 * work to a coroutine. Both paths pass the same store, state holders and services through
 * unchanged to the warmup code, so the warmup updates the same Compose state the UI reads.
 */
package com.talnovik.triptz.ui.app

import android.Manifest
import android.content.Context
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.location.LocationPermissionRequestStore
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.location.RouteMapCurrentLocationStore
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeLaunchStateStore
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.HomeSavedRegion
import com.talnovik.triptz.feature.region.RegionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/** 处理定位权限弹窗返回，并按需继续执行首页预热。 */
internal fun onLocationPermissionResult(
    locationPermissionChecker: (Context) -> Boolean,
    context: Context,
    store: LocationPermissionRequestStore,
    scope: CoroutineScope,
    isLocationPermissionGranted: MutableState<Boolean>,
    homeRepository: HomeRepository,
    isHomeLaunchWarmupComplete: MutableState<Boolean>,
    savedHomeRegion: MutableState<HomeSavedRegion?>,
    guideRepository: GuideRepository,
    lastDiscoveryWarmupRegionCode: MutableState<String?>,
    hasDiscoveryLandingWarmup: MutableState<Boolean>,
    inFlightAutoLocateJob: MutableState<Deferred<ResolvedCity?>?>,
    currentTimeProvider: () -> Long,
    lastAutoLocateAtMillis: MutableState<Long?>,
    autoLocatedRegion: MutableState<ResolvedCity?>,
    routeMapRuntimeConfig: MutableState<RouteMapRuntimeConfig>,
    currentCityResolver: (suspend (Context, String) -> ResolvedCity?)?,
    tiandituWebService: TiandituWebService?,
    routeMapPlaceService: RouteMapPlaceService,
    routeMapCurrentLocationStore: RouteMapCurrentLocationStore,
    regionRepository: RegionRepository,
    declinedAutoLocateCityCode: MutableState<String?>,
    pendingAutoLocateCity: MutableState<ResolvedCity?>,
    homeLaunchStateStore: HomeLaunchStateStore,
    grantResults: Map<String, Boolean>,
) {
    // Any single granted entry counts, so coarse-only approval is enough. The checker is consulted
    // too, so an empty result map (dialog dismissed or interrupted) still reports granted if the
    // permission is actually held.
    val granted = grantResults.any { it.value } || locationPermissionChecker(context)
    // Compose state is updated before launching, so UI reading it recomposes with the result even
    // if the warm-up coroutine is slow.
    isLocationPermissionGranted.setPermissionGranted(granted)
    // Examples: fine false and coarse true gives granted. An empty map with the checker returning
    // false gives denied. Both entries false while the checker returns true, as after a grant made
    // in system settings, still gives granted. These logs share the TriptzAutoLocate tag with the
    // warmup code.
    Log.d("TriptzAutoLocate", "定位权限回调 granted=$granted")
    // Exactly one store call runs per callback, chosen by the same granted value that was just
    // written to state.
    if (granted) {
        // A grant wipes earlier denials so a later revoke starts fresh; a refusal is recorded so
        // the next request can be routed to settings guidance instead of the dialog.
        store.clearDenialHistory()
    } else {
        // An empty or all-false result with no permission held also lands here.
        // requestHomeLocationAccess later reads this mark through hasBeenExplicitlyDenied when it
        // chooses between settings guidance and the dialog.
        store.markExplicitlyDenied()
    }
    // Follow-up work runs in a coroutine for both outcomes; the granted flag is passed in so the
    // closure decides what to warm up rather than this callback.
    scope.launch(
        block = TriptzAppTriptzRootLocationPermissionLauncherClosure1x1x1(
            granted,
            homeRepository,
            locationPermissionChecker,
            context,
            store,
            scope,
            isHomeLaunchWarmupComplete,
            savedHomeRegion,
            isLocationPermissionGranted,
            guideRepository,
            lastDiscoveryWarmupRegionCode,
            hasDiscoveryLandingWarmup,
            inFlightAutoLocateJob,
            currentTimeProvider,
            lastAutoLocateAtMillis,
            autoLocatedRegion,
            routeMapRuntimeConfig,
            currentCityResolver,
            tiandituWebService,
            routeMapPlaceService,
            routeMapCurrentLocationStore,
            regionRepository,
            declinedAutoLocateCityCode,
            pendingAutoLocateCity,
            homeLaunchStateStore,
        )
    )
}

/** 当定位未授权时触发系统权限弹窗；已授权则继续首页请求。 */
fun requestHomeLocationAccess(
    skipAccessRequest: Boolean,
    locationPermissionChecker: (Context) -> Boolean,
    context: Context,
    scope: CoroutineScope,
    store: LocationPermissionRequestStore,
    shouldShowLocationPermissionRationale: (Context) -> Boolean,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    isLocationPermissionGranted: MutableState<Boolean>,
    homeRepository: HomeRepository,
    isHomeLaunchWarmupComplete: MutableState<Boolean>,
    savedHomeRegion: MutableState<HomeSavedRegion?>,
    guideRepository: GuideRepository,
    lastDiscoveryWarmupRegionCode: MutableState<String?>,
    hasDiscoveryLandingWarmup: MutableState<Boolean>,
    inFlightAutoLocateJob: MutableState<Deferred<ResolvedCity?>?>,
    currentTimeProvider: () -> Long,
    lastAutoLocateAtMillis: MutableState<Long?>,
    autoLocatedRegion: MutableState<ResolvedCity?>,
    routeMapRuntimeConfig: MutableState<RouteMapRuntimeConfig>,
    currentCityResolver: (suspend (Context, String) -> ResolvedCity?)?,
    tiandituWebService: TiandituWebService?,
    routeMapPlaceService: RouteMapPlaceService,
    routeMapCurrentLocationStore: RouteMapCurrentLocationStore,
    regionRepository: RegionRepository,
    declinedAutoLocateCityCode: MutableState<String?>,
    pendingAutoLocateCity: MutableState<ResolvedCity?>,
    homeLaunchStateStore: HomeLaunchStateStore,
    isSettingsGuidanceShown: MutableState<Boolean>,
) {
    // When the caller asks to skip, nothing is touched: no permission state, no store update, no
    // dialog.
    if (skipAccessRequest) {
        return
    }
    // Already granted: no dialog is shown and warm-up starts directly, re-checking the permission
    // up to 5 times while it locates.
    if (locationPermissionChecker(context)) {
        // The state is set to true even if it was false before, for example after the user granted
        // access in system settings while the screen was shown.
        isLocationPermissionGranted.setPermissionGranted(true)
        // The warmup is launched into the caller's scope and not awaited. Unlike the
        // foreground-start path, this path does not reset isHomeLaunchWarmupComplete before
        // launching; the holder is passed along as it is.
        scope.launch {
            // The arguments are the same, in the same order, as the foreground-start warmup, plus
            // the trailing count.
            warmupHomeLaunch(
                homeRepository,
                locationPermissionChecker,
                context,
                store,
                scope,
                isHomeLaunchWarmupComplete,
                savedHomeRegion,
                isLocationPermissionGranted,
                guideRepository,
                lastDiscoveryWarmupRegionCode,
                hasDiscoveryLandingWarmup,
                inFlightAutoLocateJob,
                currentTimeProvider,
                lastAutoLocateAtMillis,
                autoLocatedRegion,
                routeMapRuntimeConfig,
                currentCityResolver,
                tiandituWebService,
                routeMapPlaceService,
                routeMapCurrentLocationStore,
                regionRepository,
                declinedAutoLocateCityCode,
                pendingAutoLocateCity,
                homeLaunchStateStore,
                5,
            )
        }
        // Returns without touching the denial history, so a previous explicit denial stays
        // recorded.
        return
    }
    // The permission is not granted here (that case returned above), so the decision rests on the
    // stored explicit-denial flag and whether the system would still show a rationale.
    val shouldShowSettingsGuidance =
        isLocationPermissionPermanentlyDenied(
            hasBeenExplicitlyDenied = store.hasBeenExplicitlyDenied(),
            shouldShowRequestPermissionRationale = shouldShowLocationPermissionRationale(context),
            isPermissionGranted = false,
        )
    // When guidance is chosen the system dialog is never launched, since a permanently denied
    // permission would return immediately without prompting.
    if (shouldShowSettingsGuidance) {
        // Only the guidance flag changes: isLocationPermissionGranted is not written and the store
        // is not updated. The next call, with the same stored denial and rationale, therefore
        // makes the same choice.
        isSettingsGuidanceShown.setSettingsGuidanceShown(true)
        Log.d("TriptzAutoLocate", "用户主动启用定位但权限已永久拒绝，展示系统设置引导")
        return
    }
    // Fine and coarse are requested together so the user may choose approximate location; the
    // result arrives in the permission callback above.
    locationPermissionLauncher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    )
}
