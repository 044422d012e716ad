/*
 * Forwards a chosen landing region and the app-level state holders it touches to
 * commitSharedLandingRegion, adding no logic of its own.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.MutableState

import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeLaunchStateStore
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.HomeSavedRegion

/**
 * Arguments are passed by name, so the result and any suspension or exception come straight from
 * commitSharedLandingRegion; a state holder that function starts to need must be added both to
 * this signature and to the call below.
 */
internal suspend fun runSharedLandingCommit(
    region: HomeSavedRegion,
    savedHomeRegion: MutableState<HomeSavedRegion?>,
    homeLaunchStateStore: HomeLaunchStateStore,
    autoLocatedRegion: MutableState<ResolvedCity?>,
    declinedAutoLocateCityCode: MutableState<String?>,
    pendingAutoLocateCity: MutableState<ResolvedCity?>,
    hasDiscoveryLandingWarmup: MutableState<Boolean>,
    lastDiscoveryWarmupRegionCode: MutableState<String?>,
    homeRepository: HomeRepository,
    guideRepository: GuideRepository,
) = commitSharedLandingRegion(
    region = region,
    savedHomeRegion = savedHomeRegion,
    homeLaunchStateStore = homeLaunchStateStore,
    autoLocatedRegion = autoLocatedRegion,
    declinedAutoLocateCityCode = declinedAutoLocateCityCode,
    pendingAutoLocateCity = pendingAutoLocateCity,
    hasDiscoveryLandingWarmup = hasDiscoveryLandingWarmup,
    lastDiscoveryWarmupRegionCode = lastDiscoveryWarmupRegionCode,
    homeRepository = homeRepository,
    guideRepository = guideRepository,
)
