/*
 * Holds the state and repositories needed for one landing-region commit. When invoked as a
 * suspending function, it passes all of them to commitSharedLandingRegion, together with a region
 * built from the captured city. The CoroutineScope argument is accepted to fit the function type
 * but is not used.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeLaunchStateStore
import com.talnovik.triptz.feature.home.HomeRegionSource
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.HomeSavedRegion
import com.talnovik.triptz.feature.home.toHomeSavedRegion
import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState is the caller's own object, so any write made through it is seen by everything
 * else holding the same state. The class keeps no state of its own beyond these references.
 */
internal class TriptzAppTriptzRootClosure25x1x14x1x1x1(
    private val city: ResolvedCity,
    private val savedHomeRegion: MutableState<HomeSavedRegion?>,
    private val homeLaunchStateStore: HomeLaunchStateStore,
    private val autoLocatedRegion: MutableState<ResolvedCity?>,
    private val declinedAutoLocateCityCode: MutableState<String?>,
    private val pendingAutoLocateCity: MutableState<ResolvedCity?>,
    private val hasDiscoveryLandingWarmup: MutableState<Boolean>,
    private val lastDiscoveryWarmupRegionCode: MutableState<String?>,
    private val homeRepository: HomeRepository,
    private val guideRepository: GuideRepository,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The source is fixed to Manual here, whatever way the captured city was originally resolved.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A city picked by the user is committed as a manually chosen landing region.
        commitSharedLandingRegion(
            savedHomeRegion = savedHomeRegion,
            homeLaunchStateStore = homeLaunchStateStore,
            autoLocatedRegion = autoLocatedRegion,
            declinedAutoLocateCityCode = declinedAutoLocateCityCode,
            pendingAutoLocateCity = pendingAutoLocateCity,
            hasDiscoveryLandingWarmup = hasDiscoveryLandingWarmup,
            lastDiscoveryWarmupRegionCode = lastDiscoveryWarmupRegionCode,
            homeRepository = homeRepository,
            guideRepository = guideRepository,
            region = city.toHomeSavedRegion(HomeRegionSource.Manual),
        )
    }
}
