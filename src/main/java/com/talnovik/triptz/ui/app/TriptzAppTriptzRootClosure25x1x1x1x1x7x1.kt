/*
 * Packages requestHomeLocationAccess together with every value it needs, so that location access
 * can be requested through a plain no-argument callback. invoke delegates to requestAccess, which
 * forwards each field unchanged and adds no logic of its own. The MutableState fields are the
 * caller's own state objects, passed by reference, so any writes the function makes to them are
 * seen by whoever holds the same objects. The nullable currentCityResolver and tiandituWebService
 * are forwarded as they are.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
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

// Reference to TriptzRoot's requestHomeLocationAccess with all of its captured state bound.
internal class TriptzAppTriptzRootClosure25x1x1x1x1x7x1(
    private val isUiTestShell: Boolean,
    private val locationPermissionChecker: (Context) -> Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val locationPermissionRequestStore: LocationPermissionRequestStore,
    private val shouldShowLocationPermissionRationale: (Context) -> Boolean,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val isLocationPermissionGranted: MutableState<Boolean>,
    private val homeRepository: HomeRepository,
    private val isHomeLaunchWarmupComplete: MutableState<Boolean>,
    private val savedHomeRegion: MutableState<HomeSavedRegion?>,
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
    private val showLocationPermissionSettingsGuide: MutableState<Boolean>,
) : () -> Unit {
    // Implementing () -> Unit lets an instance be passed anywhere a no-argument lambda is
    // expected.
    override fun invoke() {
        requestAccess()
    }

    // Callable by name with the same effect as invoking the object.
    fun requestAccess() {
        // Arguments are positional, and several neighbours share a type: two (Context) -> Boolean
        // checks, four MutableState<Boolean>, two MutableState<String?> and two
        // MutableState<ResolvedCity?>. A reordering among same-typed values would still compile
        // but pass the wrong state, so this order must mirror the function's parameter list
        // exactly.
        requestHomeLocationAccess(
            isUiTestShell,
            locationPermissionChecker,
            context,
            scope,
            locationPermissionRequestStore,
            shouldShowLocationPermissionRationale,
            locationPermissionLauncher,
            isLocationPermissionGranted,
            homeRepository,
            isHomeLaunchWarmupComplete,
            savedHomeRegion,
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
            showLocationPermissionSettingsGuide,
        )
    }
}
