/*
 * Acts on the captured permission result in one of two ways. When it was granted, every captured
 * state holder and service goes to warmupHomeLaunch. When it was not, the code picks the saved
 * home region or the default one, stores that region if it was missing, and warms the discovery
 * landing for it. It then marks launch warmup complete. The class is a suspend function object
 * taking a CoroutineScope. Its constructor captures the Compose MutableState holders, stores and
 * repositories that both paths read or write.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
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
import com.talnovik.triptz.feature.region.RegionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * The captured flag and MutableState references are fixed at construction, so invoke reads their
 * current values, not copies taken when the closure was made.
 */
internal class TriptzAppTriptzRootLocationPermissionLauncherClosure1x1x1(
    private val granted: Boolean,
    private val homeRepository: HomeRepository,
    private val locationPermissionChecker: (Context) -> Boolean,
    private val context: Context,
    private val locationPermissionRequestStore: LocationPermissionRequestStore,
    private val scope: CoroutineScope,
    private val isHomeLaunchWarmupComplete: MutableState<Boolean>,
    private val savedHomeRegion: MutableState<HomeSavedRegion?>,
    private val isLocationPermissionGranted: MutableState<Boolean>,
    private val guideRepository: GuideRepository,
    private val lastDiscoveryWarmupRegionCode: MutableState<String?>,
    private val hasDiscoveryLandingWarmup: MutableState<Boolean>,
    private val inFlightAutoLocateJob: MutableState<Deferred<ResolvedCity?>?>,
    private val currentTimeProvider: () -> Long,
    private val lastAutoLocateAtMillis: MutableState<Long?>,
    private val autoLocatedRegion: MutableState<ResolvedCity?>,
    private val routeMapRuntimeConfig: MutableState<RouteMapRuntimeConfig>,
    private val currentCityResolver: (suspend (Context, String) -> ResolvedCity?)?,
    private val tiandituWebService: TiandituWebService?,
    private val routeMapPlaceService: RouteMapPlaceService,
    private val routeMapCurrentLocationStore: RouteMapCurrentLocationStore,
    private val regionRepository: RegionRepository,
    private val declinedAutoLocateCityCode: MutableState<String?>,
    private val pendingAutoLocateCity: MutableState<ResolvedCity?>,
    private val homeLaunchStateStore: HomeLaunchStateStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The granted branch hands all further work to warmupHomeLaunch, and nothing below it runs
        // for a granted result.
        if (granted) {
            // The arguments are passed by position, so their order must match the parameter order
            // of warmupHomeLaunch.
            warmupHomeLaunch(
                homeRepository,
                locationPermissionChecker,
                context,
                locationPermissionRequestStore,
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
            // Returning here keeps the granted path from also running the fallback-region warmup
            // below.
            return
        }

        // A saved region wins. Only when none is stored does the default region from
        // defaultHomeSavedRegion take over.
        val fallbackRegion = readSavedHomeRegion(savedHomeRegion) ?: defaultHomeSavedRegion()
        // If the two reads agree, the fallback is the region already stored. So in practice a
        // write happens only when nothing was saved and the default was picked, which avoids
        // rewriting an existing region.
        if (fallbackRegion != readSavedHomeRegion(savedHomeRegion)) {
            persistSavedHomeRegion(
                homeLaunchStateStore = homeLaunchStateStore,
                currentSavedHomeRegion = savedHomeRegion,
                savedRegion = fallbackRegion,
            )
        }

        // A failure during warmup is caught and logged as a warning rather than thrown, so startup
        // goes on with the fallback region.
        runCatching {
            warmupDiscoveryLanding(
                homeRepository = homeRepository,
                guideRepository = guideRepository,
                discoveryReadyCityCode = lastDiscoveryWarmupRegionCode,
                discoveryReady = hasDiscoveryLandingWarmup,
                cityCode = fallbackRegion.code,
            )
        }.onFailure { throwable ->
            Log.w(
                "TriptzAutoLocate",
                "拒绝定位后默认地区预热失败，继续启动",
                throwable,
            )
        }
        // This runs after the warmup whether it succeeded or failed, so the denied path always
        // ends by marking launch warmup complete.
        writeHomeLaunchWarmupComplete(isHomeLaunchWarmupComplete, true)
    }
}
