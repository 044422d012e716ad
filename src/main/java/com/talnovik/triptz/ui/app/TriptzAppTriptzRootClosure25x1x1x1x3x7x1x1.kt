/*
 * Wraps one landing-region commit as a suspend callback. Each instance fixes a HomeSavedRegion
 * together with the state holders, launch-state store and home and guide repositories. Invoking it
 * passes all of them to commitSharedLandingRegion. Because it is a suspend function type, it can
 * only be invoked from a coroutine or another suspend function.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeLaunchStateStore
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.HomeSavedRegion
import kotlinx.coroutines.CoroutineScope

/**
 * region is fixed at construction, so each instance commits only that one region, and a different
 * region needs a new instance.
 */
internal class TriptzAppTriptzRootClosure25x1x1x1x3x7x1x1(
    private val region: HomeSavedRegion,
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
    override suspend fun invoke(scope: CoroutineScope) {
        // Named arguments bind by name, so this call does not depend on the order of
        // commitSharedLandingRegion's parameters.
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
            region = region,
        )
    }
}
