/*
 * Runs during launch against MutableState holders shared with the app shell and with the
 * background auto-locate job. When auto-locate is allowed, it starts or reuses a Deferred that
 * runs resolveAutoLocatedCity and then applyAutoLocatedCity. It polls until that job ends or the
 * wait budget runs out, then warms the landing feeds for whatever saved region exists by then,
 * unless they are already warm for it. Without permission it warms the region that was saved
 * before any location work. Every path, including a missing repository and a failed warm-up, ends
 * with warmupFinishedState set to true.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import android.os.SystemClock
import android.util.Log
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
import com.talnovik.triptz.feature.home.defaultHomeSavedRegion
import com.talnovik.triptz.feature.home.shouldWarmupLandingFeeds
import com.talnovik.triptz.feature.region.RegionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

// Startup warm-up of the home screen: starts or reuses the auto-location job, waits for it
// for at most 1.5 s, then warms the landing feeds for the resulting region.
internal suspend fun warmupHomeLaunch(
    repository: HomeRepository?,
    locationPermissionChecker: (Context) -> Boolean,
    context: Context,
    locationPermissionRequestStore: LocationPermissionRequestStore,
    appScope: CoroutineScope,
    warmupFinishedState: MutableState<Boolean>,
    savedHomeRegionState: MutableState<HomeSavedRegion?>,
    locationPermissionRequestedState: MutableState<Boolean>,
    guideRepository: GuideRepository,
    lastDiscoveryWarmupRegionCodeState: MutableState<String?>,
    hasDiscoveryWarmupState: MutableState<Boolean>,
    pendingAutoLocateJobState: MutableState<Deferred<ResolvedCity?>?>,
    currentTimeProvider: () -> Long,
    lastAutoLocateAtState: MutableState<Long?>,
    autoLocatedRegionState: MutableState<ResolvedCity?>,
    routeMapRuntimeConfigState: MutableState<RouteMapRuntimeConfig>,
    resolveCurrentCity: (suspend (Context, String) -> ResolvedCity?)?,
    tiandituWebService: TiandituWebService?,
    routeMapPlaceService: RouteMapPlaceService,
    routeMapCurrentLocationStore: RouteMapCurrentLocationStore,
    regionRepository: RegionRepository,
    declinedAutoLocateCityCodeState: MutableState<String?>,
    pendingAutoLocateCityState: MutableState<ResolvedCity?>,
    homeLaunchStateStore: HomeLaunchStateStore,
    permissionRetryCount: Int = 0,
) {
    // With no repository there is nothing to warm, but the finished flag is still set so startup
    // is not left waiting.
    if (repository == null) {
        setWarmupFinished(warmupFinishedState, true)
        return
    }
    // This snapshot is taken before the auto-locate job can change the saved region, and only the
    // no-permission branch uses it.
    val currentSavedRegion = readSavedHomeRegion(savedHomeRegionState)
    // A nonzero retry count allows the auto-locate attempt even when the permission check fails.
    val canAutoLocate = permissionRetryCount != 0 ||
        locationPermissionChecker(context)
    // Example: permissionRetryCount 3 with permission still denied enters this branch.
    // resolveAutoLocatedCity then re-checks for up to 360 ms and returns null if permission is
    // still denied, after which the saved or default region is warmed.
    if (canAutoLocate) {
        // With auto-locate allowed, any recorded permission denials are cleared first.
        locationPermissionRequestStore.clearDenialHistory()
        // An auto-locate job still running from an earlier call is reused rather than started
        // twice; a finished or missing one is replaced and the new Deferred is stored so later
        // calls can find it.
        val autoLocateJob = readPendingAutoLocateJob(pendingAutoLocateJobState)
            ?.takeIf { it.isActive }
            ?: appScope.async {
                // A null result skips applyAutoLocatedCity, so a denied, missed or failed lookup
                // changes no region state. Inside the detection window the cached city comes back
                // instead, and applyAutoLocatedCity runs again with it.
                resolveAutoLocatedCity(
                    now = currentTimeProvider,
                    hasPermission = locationPermissionChecker,
                    context = context,
                    lastAutoLocateTime = lastAutoLocateAtState,
                    resolvedCity = autoLocatedRegionState,
                    runtimeConfig = routeMapRuntimeConfigState,
                    resolver = resolveCurrentCity,
                    service = tiandituWebService,
                    placeService = routeMapPlaceService,
                    store = routeMapCurrentLocationStore,
                    permissionRetryCount = permissionRetryCount,
                )?.also { city ->
                    applyAutoLocatedCity(
                        repository = regionRepository,
                        resolvedCity = autoLocatedRegionState,
                        savedRegion = savedHomeRegionState,
                        savedCityCode = declinedAutoLocateCityCodeState,
                        promptCity = pendingAutoLocateCityState,
                        store = homeLaunchStateStore,
                        sharedLandingFlag = hasDiscoveryWarmupState,
                        sharedLandingCode = lastDiscoveryWarmupRegionCodeState,
                        homeRepository = repository,
                        guideRepository = guideRepository,
                        city = city,
                    )
                }
            }.also { deferred ->
                writePendingAutoLocateJob(pendingAutoLocateJobState, deferred)
            }
        // Waits at most 1.5 s for the location result, polling every 50 ms; the job is never
        // cancelled, so if it finishes later it still applies the city in the background.
        val budgetEndAt = SystemClock.elapsedRealtime() + HomeLaunchLocateWaitMillis
        // elapsedRealtime is monotonic, so changes to the wall clock cannot stretch or cut the
        // wait. A job that ends at 400 ms is noticed at the next poll, at most about 50 ms later.
        while (autoLocateJob.isActive &&
            SystemClock.elapsedRealtime() < budgetEndAt
        ) {
            // The 50 ms step sets how late a finished job can be noticed. A longer step would hold
            // startup back after the job has already ended.
            delay(50)
        }
        // Read again after the wait, because a city applied by the job may have changed the saved
        // region; with no saved region the default region is warmed.
        val warmupRegion = readSavedHomeRegion(savedHomeRegionState) ?: defaultHomeSavedRegion()
        // Skips warming when the landing feeds are already warm and shouldWarmupLandingFeeds
        // reports no change between the last warmed region code and the next one.
        if (readHasDiscoveryWarmup(hasDiscoveryWarmupState) &&
            !shouldWarmupLandingFeeds(
                currentWarmupRegionCode = readLastDiscoveryWarmupRegionCode(lastDiscoveryWarmupRegionCodeState),
                nextRegionCode = warmupRegion.code,
            )
        ) {
            // The early return still sets the finished flag, so skipping the warm-up never leaves
            // startup waiting.
            setWarmupFinished(warmupFinishedState, true)
            return
        }
        // A failed warm-up is only logged, so startup still finishes and warmupFinishedState is
        // set below.
        runCatching {
            // The discovery flag and region code passed here are the same holders handed to the
            // auto-locate job, so both share the record of what was last warmed.
            warmupDiscoveryLanding(
                homeRepository = repository,
                guideRepository = guideRepository,
                discoveryReadyCityCode = lastDiscoveryWarmupRegionCodeState,
                discoveryReady = hasDiscoveryWarmupState,
                cityCode = warmupRegion.code,
            )
        }.onFailure { error ->
            Log.w("TriptzAutoLocate", "启动预热失败，继续启动", error)
        }
    } else {
        // Without permission no request is marked pending; the current region is kept until the
        // user enables location.
        setPermissionPending(locationPermissionRequestedState, false)
        Log.d(
            "TriptzAutoLocate",
            "启动预热未获定位权限，保持当前地区并等待用户主动启用",
        )
        // Uses the saved region read before any location work, falling back to the default region
        // when none is saved.
        val fallbackRegion = currentSavedRegion ?: defaultHomeSavedRegion()
        // Unlike the branch above, this path does not consult shouldWarmupLandingFeeds. The
        // fallback region is warmed even if the feeds are already warm for it.
        runCatching {
            warmupDiscoveryLanding(
                homeRepository = repository,
                guideRepository = guideRepository,
                discoveryReadyCityCode = lastDiscoveryWarmupRegionCodeState,
                discoveryReady = hasDiscoveryWarmupState,
                cityCode = fallbackRegion.code,
            )
        }.onFailure { error ->
            Log.w("TriptzAutoLocate", "默认地区预热失败，继续启动", error)
        }
    }
    // Reached by both branches, so the finished flag is set even when warming failed.
    setWarmupFinished(warmupFinishedState, true)
}
