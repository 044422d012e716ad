/*
 * Startup auto-location runs in two suspend steps that share Compose MutableState holders with
 * their caller. resolveAutoLocatedCity checks a detection window and the location permission, then
 * asks either an injected resolver or resolveCurrentCity for a city, and records the time and city
 * only on a hit. applyAutoLocatedCity normalizes a found city and, depending on
 * resolveAutoLocateDecision, commits it as the saved home region, raises a switch prompt, or does
 * nothing. The warm-up caller runs them in that order and passes only a non-null result from the
 * first step to the second.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.location.RouteMapCurrentLocationStore
import com.talnovik.triptz.core.location.locationCityResolverTiandituApiKey
import com.talnovik.triptz.core.location.resolveCurrentCity
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.AutoLocateDecision
import com.talnovik.triptz.feature.home.HomeLaunchStateStore
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.HomeSavedRegion
import com.talnovik.triptz.feature.home.defaultHomeSavedRegion
import com.talnovik.triptz.feature.home.resolveAutoLocateDecision
import com.talnovik.triptz.feature.home.toHomeSavedRegion
import com.talnovik.triptz.feature.region.RegionRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// The automatic location flow: retries the permission check, resolves the current
// city and applies the result to the home state.
private const val AUTO_LOCATE_LOG_TAG = "TriptzAutoLocate"

private const val PERMISSION_SYNC_RETRY_DELAY_MS = 120L

/**
 * Returns the cached city inside the detection window and the newly resolved city otherwise. It
 * returns null when permission stays denied, when the lookup finds nothing, or when the lookup
 * throws. now is read twice: once for the window check and again for the timestamp stored on a
 * hit.
 */
internal suspend fun resolveAutoLocatedCity(
    now: () -> Long,
    hasPermission: (Context) -> Boolean,
    context: Context,
    lastAutoLocateTime: MutableState<Long?>,
    resolvedCity: MutableState<ResolvedCity?>,
    runtimeConfig: MutableState<RouteMapRuntimeConfig>,
    resolver: (suspend (Context, String) -> ResolvedCity?)?,
    service: TiandituWebService?,
    placeService: RouteMapPlaceService,
    store: RouteMapCurrentLocationStore,
    permissionRetryCount: Int = 0
): ResolvedCity? {
    // Within the detection window the cached city is returned without checking permission or
    // calling the resolver, so repeated startups reuse one lookup.
    if (!shouldDetectStartupLocation(lastAutoLocateTime.value, now())) {
        return resolvedCity.value
    }
    // With permissionRetryCount 3, a late grant is waited for at most 3 × 120 ms = 360 ms; the
    // default 0 checks once and gives up.
    var granted = hasPermission(context)
    // The permission result may arrive slightly late; re-check a few times before giving up.
    repeat(permissionRetryCount) { attempt ->
        if (!granted) {
            // Once a check succeeds, the remaining iterations skip both the delay and the
            // re-check, so a grant seen on the first retry costs only 120 ms.
            delay(PERMISSION_SYNC_RETRY_DELAY_MS)
            granted = hasPermission(context)
            Log.d(
                AUTO_LOCATE_LOG_TAG,
                "\u6743\u9650\u540c\u6b65\u91cd\u8bd5 attempt=${attempt + 1}, granted=$granted"
            )
        }
    }
    if (!granted) {
        Log.d(
            AUTO_LOCATE_LOG_TAG,
            "\u8df3\u8fc7\u81ea\u52a8\u5b9a\u4f4d\uff1a\u5c1a\u672a\u6388\u4e88\u5b9a\u4f4d\u6743\u9650"
        )
        // Returns null rather than the cached city, so callers cannot tell a missing permission
        // from a lookup that found nothing.
        return null
    }
    // The key may be null. In that case the injected resolver gets an empty string, while
    // resolveCurrentCity receives the null as it is.
    val apiKey = locationCityResolverTiandituApiKey(runtimeConfig.value)
    return runCatching {
        // A supplied resolver replaces resolveCurrentCity entirely; it receives only the context
        // and key, not the service, place service or store.
        if (resolver != null) {
            resolver(context, apiKey.orEmpty())
        } else {
            resolveCurrentCity(context, apiKey, service, runtimeConfig.value, placeService, store)
        }
    }.onSuccess { city ->
        if (city != null) {
            // The timestamp is recorded only when a city is found, so a miss or failure leaves
            // detection open on the next call.
            lastAutoLocateTime.value = now()
            resolvedCity.value = city
            Log.d(
                AUTO_LOCATE_LOG_TAG,
                "\u81ea\u52a8\u5b9a\u4f4d\u6210\u529f city=${city.name}, code=${city.code}"
            )
        } else {
            Log.d(
                AUTO_LOCATE_LOG_TAG,
                "\u81ea\u52a8\u5b9a\u4f4d\u672a\u547d\u4e2d\u57ce\u5e02\uff0c\u4fdd\u6301\u5f53\u524d\u5730\u533a"
            )
        }
    }.onFailure { e ->
        if (e is CancellationException) throw e
        // The line above rethrows cancellation so the coroutine still stops. Any other exception
        // is logged and becomes null through getOrNull, which leaves lastAutoLocateTime and
        // resolvedCity untouched.
        Log.w(
            AUTO_LOCATE_LOG_TAG,
            "\u81ea\u52a8\u5b9a\u4f4d\u5931\u8d25\uff0c\u4fdd\u6301\u5f53\u524d\u5730\u533a",
            e
        )
    }.getOrNull()
}

/**
 * Takes a city that has already been resolved. resolvedCity is overwritten with its normalized
 * form in every branch, including None.
 */
internal suspend fun applyAutoLocatedCity(
    repository: RegionRepository,
    resolvedCity: MutableState<ResolvedCity?>,
    savedRegion: MutableState<HomeSavedRegion?>,
    savedCityCode: MutableState<String?>,
    promptCity: MutableState<ResolvedCity?>,
    store: HomeLaunchStateStore,
    sharedLandingFlag: MutableState<Boolean>,
    sharedLandingCode: MutableState<String?>,
    homeRepository: HomeRepository,
    guideRepository: GuideRepository,
    city: ResolvedCity
) {
    // The normalized city, not the raw one, is stored and compared, so the decision and the saved
    // region use the same code.
    val normalized = normalizeAutoLocatedCity(repository, city)
    resolvedCity.value = normalized
    // With no saved region the default one stands in, so a first launch is compared against the
    // default region rather than skipped.
    when (resolveAutoLocateDecision(savedRegion.value ?: defaultHomeSavedRegion(), normalized, savedCityCode.value)) {
        AutoLocateDecision.SilentSwitch -> {
            // Any pending prompt is cleared before committing, so a silent switch never leaves a
            // stale prompt behind.
            promptCity.value = null
            // The region passed on is built from the normalized city, so the committed code
            // matches the one just placed in resolvedCity.
            commitSharedLandingRegion(
                savedRegion,
                store,
                resolvedCity,
                savedCityCode,
                promptCity,
                sharedLandingFlag,
                sharedLandingCode,
                homeRepository,
                guideRepository,
                normalized.toHomeSavedRegion()
            )
            Log.d(
                AUTO_LOCATE_LOG_TAG,
                "\u9759\u9ed8\u8ddf\u968f\u5b9a\u4f4d\u57ce\u5e02 city=${normalized.name}"
            )
        }
        AutoLocateDecision.PromptSwitch -> {
            // Only the prompt is set here; the saved region stays unchanged until the shell's
            // prompt is answered.
            promptCity.value = normalized
            Log.d(
                AUTO_LOCATE_LOG_TAG,
                "\u5b9a\u4f4d\u57ce\u5e02\u4e0e\u624b\u52a8\u9009\u62e9\u4e0d\u4e00\u81f4\uff0c\u5f39\u7a97\u8be2\u95ee city=${normalized.name}"
            )
        }
        // Nothing else changes here, and any earlier prompt in promptCity is left as it was.
        AutoLocateDecision.None -> Unit
    }
}
