/*
 * Gates actions behind login and prepares home data once a city is known. requestLogin runs an
 * AuthRecoveryAction at once for a logged-in user, or otherwise parks it in pendingRecoveryAction
 * and shows the prompt; canOpenWithoutLogin names the actions exempt from login. For location,
 * normalizeAutoLocatedCity maps a reverse-geocoded city onto an enabled backend region when the
 * repository finds one. persistSavedHomeRegion writes the chosen region to the store and then to
 * state. warmupDiscoveryLanding preloads home and guide data for a city code and then sets the
 * ready flags.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeLaunchStateStore
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.HomeSavedRegion
import com.talnovik.triptz.feature.region.OpenAdministrativeRegionOption
import com.talnovik.triptz.feature.region.RegionRepository
import kotlinx.coroutines.yield

// Runs the action right away when logged in; otherwise keeps it pending and shows the login prompt.
internal fun requestLogin(
    isLoggedIn: Boolean,
    navController: NavHostController,
    authSessionManager: AuthSessionManager,
    context: Context,
    publishErrorMessage: MutableState<String?>,
    showPublishOverlay: MutableState<Boolean>,
    paymentRecoverySecurityMessage: MutableState<String?>,
    tripJoinShareCode: MutableState<String?>,
    tripOpenId: MutableState<String?>,
    profileOrderCenterRequestNonce: MutableState<Long>,
    pendingHomeRecoveryAction: MutableState<AuthRecoveryAction.Home?>,
    pendingGuideRecoveryAction: MutableState<AuthRecoveryAction.Guide?>,
    pendingRecoveryAction: MutableState<AuthRecoveryAction?>,
    loginPromptVisible: MutableState<Boolean>,
    action: AuthRecoveryAction,
) {
    if (isLoggedIn) {
        // performRecoveryAction gets the home and guide pending holders but not
        // pendingRecoveryAction or loginPromptVisible. A logged-in run therefore leaves any parked
        // action and the prompt as they are.
        performRecoveryAction(
            navController,
            authSessionManager,
            context,
            publishErrorMessage,
            showPublishOverlay,
            paymentRecoverySecurityMessage,
            tripJoinShareCode,
            tripOpenId,
            profileOrderCenterRequestNonce,
            pendingHomeRecoveryAction,
            pendingGuideRecoveryAction,
            action,
        )
        return
    }

    // Stored so the action can be replayed once login completes; a newer request overwrites any
    // earlier pending one.
    pendingRecoveryAction.value = action
    // isLoggedIn is taken as given and not rechecked through authSessionManager. The prompt flag
    // is set even if it is already true.
    loginPromptVisible.value = true
}

/**
 * Home and public guide detail are the only actions treated as viewable while logged out.
 */
internal fun canOpenWithoutLogin(action: AuthRecoveryAction): Boolean {
    // requestLogin does not consult this check; it decides from isLoggedIn alone.
    return action is AuthRecoveryAction.Home || action is AuthRecoveryAction.GuidePublicDetail
}

internal fun persistSavedHomeRegion(
    homeLaunchStateStore: HomeLaunchStateStore,
    currentSavedHomeRegion: MutableState<HomeSavedRegion?>,
    savedRegion: HomeSavedRegion,
) {
    // Persists before updating in-memory state, so if saving throws, the state keeps the previous
    // region.
    homeLaunchStateStore.saveSavedRegion(savedRegion)
    currentSavedHomeRegion.value = savedRegion
}

private fun toResolvedCity(
    region: OpenAdministrativeRegionOption,
    fallback: ResolvedCity,
): ResolvedCity {
    // Name and code always come from the backend region. Only fullName falls back to the geocoded
    // city, and only when the region's fullName is null.
    return ResolvedCity(
        name = region.label,
        code = region.code,
        fullName = region.fullName ?: fallback.fullName,
    )
}

internal suspend fun normalizeAutoLocatedCity(
    regionRepository: RegionRepository?,
    resolvedCity: ResolvedCity,
): ResolvedCity {
    // Any lookup failure is logged and treated as no match, and a null repository also gives null,
    // so the reverse-geocoded city is returned unchanged.
    val resolvedRegion = runCatching {
        regionRepository?.resolveOpenLocatedCity(
            cityCode = resolvedCity.code,
            cityName = resolvedCity.name,
        )
    }.onFailure { error ->
        Log.w(
            "TriptzAutoLocate",
            "定位城市匹配后端地区失败，使用逆地理结果继续",
            error,
        )
    }.getOrNull()

    if (resolvedRegion == null) {
        Log.d(
            "TriptzAutoLocate",
            "定位城市未命中后端启用地区，使用逆地理结果 city=${resolvedCity.name}, code=${resolvedCity.code}",
        )
        return resolvedCity
    }

    // On a match, the returned city carries the backend region's label and code in place of the
    // geocoded ones.
    val normalizedCity = toResolvedCity(resolvedRegion, resolvedCity)
    Log.d(
        "TriptzAutoLocate",
        "定位城市已匹配后端地区 city=${normalizedCity.name}, code=${normalizedCity.code}",
    )
    return normalizedCity
}

// Each warmup step is best-effort: failures are logged and startup continues.
internal suspend fun warmupDiscoveryLanding(
    homeRepository: HomeRepository?,
    guideRepository: GuideRepository?,
    discoveryReadyCityCode: MutableState<String?>,
    discoveryReady: MutableState<Boolean>,
    cityCode: String,
) {
    // Steps run in a fixed order: primary home feed, secondary home feed, primary guide landing
    // data, secondary guide landing data. A null repository makes its steps no-ops through the
    // safe call, without throwing.
    runCatching {
        homeRepository?.warmupPrimaryHomeFeed(cityCode)
    }.onFailure { error ->
        Log.w("TriptzAutoLocate", "首页主内容预热失败，继续启动", error)
    }
    // Suspends between steps so other coroutines on the same dispatcher can run during startup;
    // this is also where cancellation can stop the sequence.
    yield()

    runCatching {
        homeRepository?.warmupSecondaryHomeFeed(cityCode)
    }.onFailure { error ->
        Log.w("TriptzAutoLocate", "首页路线预热失败，继续启动", error)
    }
    yield()

    runCatching {
        guideRepository?.warmupPrimaryLandingData(cityCode)
    }.onFailure { error ->
        Log.w("TriptzAutoLocate", "向导列表预热失败，继续启动", error)
    }
    yield()

    runCatching {
        // Unlike the earlier steps, this one takes no city code, so it does not depend on the
        // located city.
        guideRepository?.warmupSecondaryLandingData()
    }.onFailure { error ->
        Log.w("TriptzAutoLocate", "向导标签预热失败，继续启动", error)
    }

    // Set only after all four warmup steps have run, whether or not they succeeded, so observers
    // see ready together with the city it was warmed for.
    discoveryReadyCityCode.value = cityCode
    // discoveryReady is only ever set to true here. A warmup for a different city replaces the
    // code but leaves ready true the whole time.
    discoveryReady.value = true
}
