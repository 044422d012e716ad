/*
 * Decides which place-search backend the route location picker may use, and derives picker display
 * values from the runtime map config and the scene coordinates. Provider choice tries the gateway
 * first. It falls back to Tianditu only when a service and key exist and the config and coordinate
 * references allow it, otherwise it returns NotConfigured. The remaining functions are stateless
 * helpers for titles, merged result lists, hints, viewport insets, selection retention, preview
 * text and start-time ordering, so callers may invoke them in any order.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.place.selectGatewayPlaceService
import com.talnovik.triptz.core.map.place.selectRuntimeGatewayPlaceService
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.config.normalizedForAndroid
import com.talnovik.triptz.ui.map.RouteMapViewportInsets

import java.util.Locale

fun routeLocationPickerPlaceProvider(
    runtimeConfig: RouteMapRuntimeConfig,
    sceneCoordinates: Collection<RouteCoordinate>,
    gatewayService: RouteMapPlaceService?,
    hasTiandituService: Boolean,
    tiandituApiKey: String?,
): RouteLocationPlaceProvider {
    // The gateway wins whenever selectGatewayPlaceService returns a service for this config and
    // scene, and none of the Tianditu checks below run.
    if (
        selectGatewayPlaceService(
            runtimeConfig,
            sceneCoordinates,
            gatewayService,
        ) != null
    ) {
        return RouteLocationPlaceProvider.Gateway
    }

    val normalizedConfig = runtimeConfig.normalizedForAndroid()
    // An empty scene yields true, because all on an empty list is true; any reference other than
    // Tianditu or Wgs84 blocks direct search.
    val allowsDirectPlaceSearch = sceneCoordinates.map { it.reference }.all {
        it == RouteCoordinateReference.Tianditu || it == RouteCoordinateReference.Wgs84
    }
    val allowsTiandituPlaceSearch = when (normalizedConfig.provider) {
        "tianditu" -> normalizedConfig.enabled && allowsDirectPlaceSearch
        "maplibre" -> {
            when {
                normalizedConfig.maplibre?.source == "openfreemap" -> {
                    normalizedConfig.search?.provider == "tianditu" &&
                        normalizedConfig.search?.enabled == true &&
                        allowsDirectPlaceSearch
                }

                else -> sceneCoordinates.isNotEmpty() && sceneCoordinates.all { it.reference == RouteCoordinateReference.Tianditu }
            }
        }

        else -> false
    }
    return when {
        // Even when the config allows Tianditu, a missing service or a null or blank key yields
        // NotConfigured.
        hasTiandituService && !tiandituApiKey.isNullOrBlank() && allowsTiandituPlaceSearch -> {
            RouteLocationPlaceProvider.Tianditu
        }

        else -> RouteLocationPlaceProvider.NotConfigured
    }
}

/**
 * Unlike the picker variant, scene coordinates and provider settings are not checked: any gateway
 * service wins, and Tianditu needs only the service flag and a non-blank key.
 */
fun locationCityResolverPlaceProvider(
    runtimeConfig: RouteMapRuntimeConfig,
    gatewayService: RouteMapPlaceService?,
    hasTiandituService: Boolean,
    tiandituApiKey: String?,
): RouteLocationPlaceProvider {
    return when {
        selectRuntimeGatewayPlaceService(
            runtimeConfig,
            gatewayService,
        ) != null -> RouteLocationPlaceProvider.Gateway
        hasTiandituService && !tiandituApiKey.isNullOrBlank() -> RouteLocationPlaceProvider.Tianditu
        else -> RouteLocationPlaceProvider.NotConfigured
    }
}

/**
 * Persistable only if the wire reference decodes to Wgs84 and both providerSource and adminCode
 * are non-blank.
 */
fun routeLocationPickerGatewayResultIsPersistable(result: RoutePickerResult): Boolean =
    RouteCoordinateReference.fromWireValue(result.coordinateReference) == RouteCoordinateReference.Wgs84 &&
        !result.providerSource.isNullOrBlank() &&
        !result.adminCode.isNullOrBlank()

fun routeLocationPickerEffectiveKeyword(
    queryText: String,
    hasComposition: Boolean,
): String? {
    // Returns the trimmed query, or null for empty or whitespace-only text; "  cafe " gives
    // "cafe".
    return queryText.trim().ifEmpty { null }
}

fun routeLocationPickerCanInitializeMap(runtimeConfig: RouteMapRuntimeConfig): Boolean {
    val normalizedConfig = runtimeConfig.normalizedForAndroid()
    // maplibre needs either the enabled flag or a non-blank key, tianditu needs both, and any
    // other provider returns false.
    return when {
        normalizedConfig.provider == "maplibre" && (normalizedConfig.enabled || !normalizedConfig.apiKey.isNullOrBlank()) -> true
        normalizedConfig.provider == "tianditu" && normalizedConfig.enabled && !normalizedConfig.apiKey.isNullOrBlank() -> true
        else -> false
    }
}

fun routeLocationPickerTiandituSearchApiKey(
    runtimeConfig: RouteMapRuntimeConfig,
    sceneCoordinateReferences: Collection<RouteCoordinateReference>,
): String? {
    val normalizedConfig = runtimeConfig.normalizedForAndroid()
    // A null or blank key returns null at once, before any provider rule is checked.
    val apiKey = normalizedConfig.apiKey?.trim()?.ifEmpty { null } ?: return null
    val allowsDirectPlaceSearch = sceneCoordinateReferences.all {
        it == RouteCoordinateReference.Tianditu || it == RouteCoordinateReference.Wgs84
    }
    val allowTianditu = when (normalizedConfig.provider) {
        "tianditu" -> normalizedConfig.enabled && allowsDirectPlaceSearch
        "maplibre" -> {
            when {
                normalizedConfig.maplibre?.source == "openfreemap" ->
                    normalizedConfig.search?.provider == "tianditu" &&
                        normalizedConfig.search?.enabled == true &&
                        allowsDirectPlaceSearch
                // Differs from routeLocationPickerPlaceProvider: a disabled maplibre config allows
                // Tianditu for Tianditu or Wgs84 references, including an empty collection.
                !normalizedConfig.enabled -> allowsDirectPlaceSearch
                sceneCoordinateReferences.isEmpty() -> false
                else -> sceneCoordinateReferences.all { it == RouteCoordinateReference.Tianditu }
            }
        }
        else -> false
    }
    // Returns the trimmed key only when the rules above allow Tianditu.
    return apiKey.takeIf { allowTianditu }
}

/**
 * Returns the first of featureName and formattedAddress that is non-blank after trimming, in
 * trimmed form, otherwise fallbackTitle.
 */
fun routeLocationPickerNormalizedMapTitle(
    featureName: String?,
    formattedAddress: String?,
    fallbackTitle: String = "地图选点",
): String = featureName?.trim()?.ifEmpty { null }
    ?: formattedAddress?.trim()?.ifEmpty { null }
    ?: fallbackTitle

fun routeLocationPickerResolvedMapSelectionTitle(
    poiTitle: String?,
    formattedAddress: String?,
    areaTitle: String? = null,
    roadTitle: String? = null,
): String {
    // poiTitle beats areaTitle, which beats roadTitle; blank entries are skipped, and if all are
    // blank the formatted address or default title is used.
    val explicitTitle = listOf(poiTitle, areaTitle, roadTitle)
        .firstNotNullOfOrNull { title -> title?.trim()?.takeIf(String::isNotBlank) }
    return routeLocationPickerNormalizedMapTitle(
        featureName = explicitTitle,
        formattedAddress = formattedAddress,
    )
}

fun <T, K> routeLocationPickerPreferredResults(
    primaryResults: List<T>,
    fallbackResults: List<T>,
    keySelector: (T) -> K,
): List<T> {
    // Primary items come first, and distinctBy keeps the first item per key, so a primary entry
    // shadows a fallback entry with the same key; primary [a1] and fallback [a2, b] keyed a, a, b
    // give [a1, b].
    return (if (primaryResults.isEmpty()) fallbackResults else primaryResults + fallbackResults)
        .asSequence()
        .distinctBy(keySelector)
        .toList()
}

fun routeLocationPickerHasVisibleSearchResults(results: Collection<*>): Boolean = results.isNotEmpty()

fun routeLocationPickerSearchEmptyHint(
    isSearching: Boolean,
    searchFailed: Boolean,
    searchErrorMessage: String?,
): String = when {
    // Order matters: an in-progress search shows its hint even if a failure is flagged, and a
    // non-blank error message is shown verbatim before the generic failure text.
    isSearching -> "正在搜索附近地点…"
    searchFailed && !searchErrorMessage.isNullOrBlank() -> searchErrorMessage
    searchFailed -> "搜索服务暂时不可用，请移动地图或稍后重试"
    else -> "没有找到相关地点，移动地图或换个关键词试试"
}

fun routeLocationPickerViewportInsets(
    viewportHeightPx: Int,
    topOcclusionBottomPx: Int,
    bottomOcclusionTopPx: Int,
): RouteMapViewportInsets {
    // The bottom inset is the span below bottomOcclusionTopPx, capped so that top plus bottom
    // never exceeds the height; height 1000, top 200 and occlusion at 700 give 200 and 300, while
    // occlusion at -100 caps bottom at 800.
    val safeHeight = viewportHeightPx.coerceAtLeast(0)
    val topPadding = topOcclusionBottomPx.coerceIn(0, safeHeight)
    val bottomPadding = (safeHeight - bottomOcclusionTopPx)
        .coerceIn(0, safeHeight - topPadding)
    return RouteMapViewportInsets(topPx = topPadding, bottomPx = bottomPadding)
}

fun routeLocationPickerResolvedSelectionId(
    currentId: String?,
    visibleIds: List<String>,
    hasQuery: Boolean,
    searchFailed: Boolean,
): String? = when {
    // Keeps the current id while it is visible, and also when nothing is visible or a query's
    // search failed, even if that id is hidden or null; otherwise the first visible id is picked.
    currentId != null && currentId in visibleIds -> currentId
    visibleIds.isEmpty() -> currentId
    hasQuery && searchFailed -> currentId
    else -> visibleIds.first()
}

fun routeLocationPickerMapSelectionPreview(
    latitude: Double,
    longitude: Double,
): RouteLocationPickerMapSelectionPreview {
    // Locale.US keeps a dot decimal separator whatever the device locale, with five decimals.
    val latitudeLabel = "%.5f".format(Locale.US, latitude)
    val longitudeLabel = "%.5f".format(Locale.US, longitude)
    return RouteLocationPickerMapSelectionPreview(
        title = "地图选点",
        subtitle = "$latitudeLabel, $longitudeLabel · 可继续确认或搜索地点名称",
    )
}

fun routeLocationStartTimeText(
    startTime: String?,
    fallbackSort: Int,
): String {
    val normalized = startTime.orEmpty().trim()
    // Accepts HH:mm or HH:mm:ss with exactly two-digit fields and drops seconds; "09:05:30" gives
    // "09:05", while "9:05" or "24:00" fall through.
    val match = Regex("""^(\d{2}):(\d{2})(?::\d{2})?$""").matchEntire(normalized)
    if (match != null) {
        val hour = match.groupValues[1].toIntOrNull()
        val minute = match.groupValues[2].toIntOrNull()
        if (hour != null && minute != null && hour in 0..23 && minute in 0..59) {
            return "%02d:%02d".format(Locale.US, hour, minute)
        }
    }

    // The fallback shows the sort value clamped to an hour, so sort 30 gives "23:00" and -1 gives
    // "00:00".
    val safeHour = fallbackSort.coerceIn(0, 23)
    return "%02d:00".format(Locale.US, safeHour)
}

fun <T> routeLocationsSortedByStartTime(
    locations: List<T>,
    startTimeSelector: (T) -> String?,
    sortSelector: (T) -> Int,
): List<T> {
    return locations.mapIndexed { index, item ->
        IndexedRouteLocationTime(
            item = item,
            minute = routeLocationSortMinute(startTimeSelector(item)),
            sort = sortSelector(item),
            index = index,
        )
    }.sortedWith(
        compareBy<IndexedRouteLocationTime<T>> { it.minute ?: Int.MAX_VALUE }
            .thenBy { it.sort }
            .thenBy { it.index },
    ).map { it.item }
}

private fun routeLocationSortMinute(startTime: String?): Int? {
    val match = Regex("""^(\d{2}):(\d{2})(?::\d{2})?$""").matchEntire(startTime.orEmpty().trim()) ?: return null
    val hour = match.groupValues[1].toIntOrNull() ?: return null
    val minute = match.groupValues[2].toIntOrNull() ?: return null
    // Returns the minute of day, so "08:30" gives 510; an out-of-range hour or minute gives null.
    return (hour * 60 + minute).takeIf { hour in 0..23 && minute in 0..59 }
}

fun routeLocationPickerLocationTimeoutMillis(): Long = 5_000L

fun routeLocationPickerSearchDebounceMillis(): Long = 300L

/**
 * A selection update applies only when its nonce equals the latest one, so results from older
 * requests are dropped.
 */
fun routeLocationPickerShouldApplySelectionUpdate(
    requestNonce: Int,
    latestNonce: Int,
): Boolean = requestNonce == latestNonce
