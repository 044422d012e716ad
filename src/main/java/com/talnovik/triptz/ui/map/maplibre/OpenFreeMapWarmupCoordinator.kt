/*
 * Decides whether OpenFreeMap style assets may be prefetched, then fetches a fixed list of them
 * through a shared resource cache and reports only counts. The gate needs privacy consent, no UI
 * test shell, and a runtime config that selects MapLibre with the OpenFreeMap source. When the
 * gate fails, the cache is cleared. When it passes, one interceptor serves all requests on the IO
 * dispatcher, and a watcher coroutine closes it if the scope is cancelled.
 */
package com.talnovik.triptz.ui.map.maplibre

import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order matters: the warmup loop stops at the first non-200 response, so entries after a failing
 * one are never requested.
 */
internal val OpenFreeMapCoreWarmupResources = listOf(
    "https://tiles.openfreemap.org/planet",
    "https://tiles.openfreemap.org/sprites/ofm_f384/ofm.json",
    "https://tiles.openfreemap.org/sprites/ofm_f384/ofm.png",
    "https://tiles.openfreemap.org/sprites/ofm_f384/ofm@2x.json",
    "https://tiles.openfreemap.org/sprites/ofm_f384/ofm@2x.png",
    "https://tiles.openfreemap.org/fonts/Noto%20Sans%20Regular/0-255.pbf",
)

internal fun shouldWarmOpenFreeMapResources(
    runtimeConfig: RouteMapRuntimeConfig,
    hasPrivacyConsent: Boolean,
    isUiTestShell: Boolean,
): Boolean {
    if (!hasPrivacyConsent || isUiTestShell) return false
    if (!runtimeConfig.enabled || runtimeConfig.provider != "maplibre") return false
    val maplibre = runtimeConfig.maplibre ?: return false
    return maplibre.enabled && maplibre.source == "openfreemap"
}

internal suspend fun warmOpenFreeMapResourcesIfAllowed(
    runtimeConfig: RouteMapRuntimeConfig,
    hasPrivacyConsent: Boolean,
    isUiTestShell: Boolean,
    cache: OpenFreeMapResourceCache = OpenFreeMapResourceCacheRegistry.shared,
    transportFactory: (() -> OpenFreeMapHttpTransport)? = null,
): OpenFreeMapWarmupResult {
    // A denied warmup also empties the cache, so assets warmed under an earlier consent are not
    // left behind; the result is then (0, 0).
    if (!shouldWarmOpenFreeMapResources(runtimeConfig, hasPrivacyConsent, isUiTestShell)) {
        cache.clear()
        return OpenFreeMapWarmupResult(0, 0)
    }
    return warmOpenFreeMapCoreResources(
        cache = cache,
        transportFactory = transportFactory,
    )
}

/** Warms style assets through the OpenFreeMap cache and records counts only. */
private suspend fun warmOpenFreeMapCoreResources(
    cache: OpenFreeMapResourceCache = OpenFreeMapResourceCacheRegistry.shared,
    transportFactory: (() -> OpenFreeMapHttpTransport)? = null,
): OpenFreeMapWarmupResult = coroutineScope {
    val interceptor = OpenFreeMapResourceInterceptor(
        transport = transportFactory?.invoke(),
        cache = cache,
    )
    // Closes the interceptor as soon as the surrounding scope is cancelled.
    val cancellationWatcher = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            interceptor.close()
        }
    }
    try {
        var warmed = 0
        withContext(Dispatchers.IO) {
            for (url in OpenFreeMapCoreWarmupResources) {
                // Checks for cancellation between requests, so a cancelled scope stops before the
                // next URL rather than only after the loop ends.
                coroutineContext.ensureActive()
                val response = interceptor.intercept(url)
                response.data.use { stream ->
                    if (response.statusCode == 200 && stream.read() >= 0) {
                        warmed += 1
                    }
                }
                // If the second URL returns 404, the loop ends with one warmed resource and yields
                // (6, 1).
                if (response.statusCode != 200) break
            }
        }
        // The requested count is always the full list size, even when the loop stopped early.
        OpenFreeMapWarmupResult(OpenFreeMapCoreWarmupResources.size, warmed)
    } finally {
        cancellationWatcher.cancelAndJoin()
        interceptor.close()
    }
}
