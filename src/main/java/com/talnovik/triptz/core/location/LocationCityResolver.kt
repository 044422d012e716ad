/*
 * Resolves the device's current prefecture-level city. It checks location permission, gets a
 * coordinate from LocationManager, and reverse-geocodes that coordinate. Getting the coordinate
 * tries a live request per provider under a timeout and falls back to a last-known fix. Coordinate
 * lookup and the freshness flag are handed as lambdas to resolveAndCaptureRouteMapCurrentLocation.
 * Reverse geocoding tries a gateway place service chosen from runtime config first, then Tianditu.
 * Every failure ends in null rather than an exception, except coroutine cancellation, which is
 * rethrown.
 */
package com.talnovik.triptz.core.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.core.map.place.RouteMapPlaceRequestIds
import com.talnovik.triptz.core.map.place.RouteMapPlaceResult
import com.talnovik.triptz.core.map.place.RouteMapPlaceReverseRequest
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.place.selectRuntimeGatewayPlaceService
import com.talnovik.triptz.core.map.tianditu.TiandituGeocodeResult
import com.talnovik.triptz.core.map.tianditu.TiandituServicePoint
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.config.normalizedForAndroid
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

private const val LOCATION_RESOLVER_LOG_TAG = "LocationCityResolver"

/**
 * 从 [RouteMapRuntimeConfig] 提取天地图 API Key，仅当 key 非空、非空白、
 * 且当前 provider/search 选择会真实走 tianditu 时才返回。
 */
internal fun locationCityResolverTiandituApiKey(runtimeConfig: RouteMapRuntimeConfig): String? {
    // All checks below read the normalized copy of the config, not the raw one passed in.
    val config = runtimeConfig.normalizedForAndroid()
    // The key is trimmed first, so a whitespace-only key returns null before any provider check
    // runs.
    val apiKey = config.apiKey?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // Examples: maplibre with source "openfreemap" counts only when search is enabled with
    // provider "tianditu". Maplibre with any other source counts only when config.enabled is
    // false. Any other provider string never counts.
    val usesTianditu = when (config.provider) {
        "tianditu" -> config.enabled
        "maplibre" ->
            if (config.maplibre?.source == "openfreemap") {
                config.search?.provider == "tianditu" &&
                    config.search.enabled
            } else {
                !config.enabled
            }
        else -> false
    }
    // The returned value is the trimmed key, not the original string.
    return apiKey.takeIf { usesTianditu }
}

fun hasLocationPermission(context: Context): Boolean {
    // Either fine or coarse permission is enough.
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

/**
 * 获取当前设备位置 → 反向地理编码 → 地级市。
 * 权限未授予 / 定位关闭 / 天地图不可用时静默返回 null，调用方应保持全国数据。
 */
suspend fun resolveCurrentCity(
    context: Context,
    tiandituApiKey: String?,
    tiandituWebService: TiandituWebService?,
    routeMapRuntimeConfig: RouteMapRuntimeConfig? = null,
    routeMapPlaceService: RouteMapPlaceService? = null,
    routeMapCurrentLocationStore: RouteMapCurrentLocationStore? = null,
): ResolvedCity? {
    val hasPermission = hasLocationPermission(context)
    // Bails out before any LocationManager call, so nothing is requested without permission.
    if (!hasPermission) {
        Log.d(LOCATION_RESOLVER_LOG_TAG, "跳过定位解析：未授予权限")
        return null
    }
    // Written inside resolveLocation and read by shouldCapture, so it only holds a
    // meaningful value after the lookup lambda has run; it stays false when no location is found.
    var locationFreshForRouteMap = false
    // A null coordinate ends the whole resolution; no geocoder is contacted.
    val currentCoordinate = resolveAndCaptureRouteMapCurrentLocation(
        hasPermission = hasPermission,
        store = routeMapCurrentLocationStore,
        isStillAllowed = { hasLocationPermission(context) },
        shouldCapture = { locationFreshForRouteMap },
        resolveLocation = {
            context.findCurrentLocation()?.let { resolvedLocation ->
                locationFreshForRouteMap = resolvedLocation.isFreshForRouteMap
                // Android Location fixes are WGS84, hence the reference tag passed on to both
                // geocoders.
                RouteCoordinate(
                    longitude = resolvedLocation.location.longitude,
                    latitude = resolvedLocation.location.latitude,
                    reference = RouteCoordinateReference.Wgs84,
                )
            }
        },
    ) ?: return null
    // Only attempted when a runtime config is supplied; the selection may still yield null, which
    // skips straight to Tianditu.
    val gatewayPlaceService = routeMapRuntimeConfig
        ?.let { runtimeConfig -> selectRuntimeGatewayPlaceService(runtimeConfig, routeMapPlaceService) }
    if (gatewayPlaceService != null) {
        val gatewayReverse = try {
            gatewayPlaceService.reverse(
                RouteMapPlaceReverseRequest(
                    requestId = RouteMapPlaceRequestIds.new(),
                    longitude = currentCoordinate.longitude,
                    latitude = currentCoordinate.latitude,
                    language = "zh-CN",
                    version = "1.1.10",
                ),
            ).result
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed as an ordinary failure.
            throw cancellation
        } catch (_: RuntimeException) {
            // A gateway RuntimeException is not final: it falls through to the Tianditu path.
            Log.d(LOCATION_RESOLVER_LOG_TAG, "地点网关逆地理失败，保持全国")
            null
        }
        val gatewayCity = gatewayReverse?.toResolvedCity()
        // A gateway answer that cannot be mapped to a city also falls through rather than
        // returning null.
        if (gatewayCity != null) {
            return gatewayCity
        }
    }
    // Tianditu needs both a non-blank key and a service instance.
    if (tiandituApiKey.isNullOrBlank() || tiandituWebService == null) {
        Log.d(LOCATION_RESOLVER_LOG_TAG, "跳过定位解析：天地图逆地理服务未配置")
        return null
    }
    val geocode = try {
        tiandituWebService.reverseGeocode(
            apiKey = tiandituApiKey,
            point = TiandituServicePoint(
                longitude = currentCoordinate.longitude,
                latitude = currentCoordinate.latitude,
                coordinateReference = RouteCoordinateReference.Wgs84,
            ),
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: RuntimeException) {
        // Unlike the gateway path, a Tianditu failure ends resolution with null.
        Log.d(LOCATION_RESOLVER_LOG_TAG, "天地图逆地理失败，保持全国")
        return null
    }
    return geocode.toResolvedCity() ?: run {
        Log.d(LOCATION_RESOLVER_LOG_TAG, "逆地理结果无法映射地级市，保持全国")
        null
    }
}

internal fun RouteMapPlaceResult.toResolvedCity(): ResolvedCity? {
    // The code must be six digits ending in "00": "330100" passes, "330102" is rejected.
    val cityCode = cityCode?.takeIf { it.matches(Regex("^[0-9]{4}00$")) } ?: return null
    // Blank names are rejected before trimming; fullName keeps the trimmed full name while
    // name also drops the "市" suffix.
    val cityName = cityName?.takeIf { it.isNotBlank() }?.trim() ?: return null
    return ResolvedCity(
        name = cityName.trimCitySuffix(),
        code = cityCode,
        fullName = cityName,
    )
}

private suspend fun Context.findCurrentLocation(): ResolvedSystemLocation? {
    // A missing or non-LocationManager service yields null.
    val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    // runCatching makes a provider whose enabled check throws count as disabled.
    val providers = resolveLocationProviderOrder(fineGranted = fine, coarseGranted = coarse) { provider ->
        runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false)
    }
    if (providers.isEmpty()) {
        Log.d(LOCATION_RESOLVER_LOG_TAG, "无可用定位 provider，fine=$fine, coarse=$coarse")
        return null
    }

    // Holds the first non-null last-known fix from a provider whose live request returned nothing;
    // used only if no provider gives a live fix.
    var cachedFallback: android.location.Location? = null
    // Each provider gets up to 5000 ms, so with two providers the wait can reach about 10 seconds
    // before falling back.
    val liveLocation = firstAvailableValue(providers) { provider ->
        val location = withTimeoutOrNull(
            5_000,
            LocationCityResolverFindCurrentLocationActiveLocationLocationClosure1x1(lm, provider, this@findCurrentLocation),
        )
        if (location != null) {
            Log.d(LOCATION_RESOLVER_LOG_TAG, "provider=$provider 实时定位成功")
            location
        } else {
            // 实时定位失败/超时，记一份 lastKnownLocation 作为兜底候选，
            // 但不立即返回——让下一 provider 先尝试拿实时定位。
            Log.d(LOCATION_RESOLVER_LOG_TAG, "provider=$provider 定位失败或超时，继续回退")
            // If the first provider's last-known fix is null, a later provider's fix can still
            // fill the slot.
            if (cachedFallback == null) {
                cachedFallback = runCatching {
                    @SuppressLint("MissingPermission")
                    lm.getLastKnownLocation(provider)
                }.getOrNull()
            }
            null
        }
    }
    if (liveLocation != null) {
        // A live fix is passed as an active-request result; routeMapSystemLocationCanCenterMap
        // decides freshness from it and the fix's elapsedRealtimeNanos.
        return ResolvedSystemLocation(
            location = liveLocation,
            isFreshForRouteMap = routeMapSystemLocationCanCenterMap(
                isActiveRequestResult = true,
                locationElapsedRealtimeNanos = liveLocation.elapsedRealtimeNanos,
            ),
        )
    }
    cachedFallback?.let {
        Log.d(LOCATION_RESOLVER_LOG_TAG, "实时定位均失败，退回缓存 lastKnownLocation 兜底")
        // The cached fix is passed as not coming from an active request.
        return ResolvedSystemLocation(
            location = it,
            isFreshForRouteMap = routeMapSystemLocationCanCenterMap(
                isActiveRequestResult = false,
                locationElapsedRealtimeNanos = it.elapsedRealtimeNanos,
            ),
        )
    }
    return null
}

/**
 * 纯函数：根据运行时权限 + provider 开关状态决定实际尝试的定位 provider 列表。
 *
 * - NETWORK 对粗/精定位都可用；
 * - GPS 仅在已授予 FINE 权限时提供；
 * - 两者都未授予 → 返回空列表（caller 应早查权限，本函数仅做兜底）。
 */
internal fun resolveLocationProviderOrder(
    fineGranted: Boolean,
    coarseGranted: Boolean,
    isProviderEnabled: (String) -> Boolean,
): List<String> {
    // Returns early without calling isProviderEnabled at all.
    if (!fineGranted && !coarseGranted) return emptyList()
    // NETWORK always precedes GPS. Fine with both enabled gives [network, gps]; coarse only gives
    // [network] or an empty list.
    return buildList {
        if (fineGranted || coarseGranted) {
            if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                add(LocationManager.NETWORK_PROVIDER)
            }
        }
        if (fineGranted && isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            add(LocationManager.GPS_PROVIDER)
        }
    }
}

/**
 * 对候选列表按顺序尝试 [resolve]，返回首个非 null。
 */
internal suspend fun <T> firstAvailableValue(
    candidates: List<String>,
    resolve: suspend (String) -> T?,
): T? {
    // Candidates run one at a time; once a value is found, later candidates are never resolved. An
    // empty list returns null.
    for (provider in candidates) {
        val value = resolve(provider)
        if (value != null) return value
    }
    return null
}

internal fun TiandituGeocodeResult.toResolvedCity(): ResolvedCity? {
    // Unlike the gateway mapping, any six-digit code is accepted here.
    val adminCode = cityCode?.takeIf { it.matches(Regex("^[0-9]{6}$")) } ?: return null
    // The name is checked for blankness but not trimmed.
    val adminName = cityName?.takeIf { it.isNotBlank() } ?: return null
    val provinceDisplay = provinceName?.takeIf { it.isNotBlank() }
    // Example: province "浙江省" with city "杭州市" gives fullName "浙江省 / 杭州市" and name "杭州". When
    // province and city are equal, the city name appears only once.
    val displayName = when {
        provinceDisplay == null -> adminName
        provinceDisplay == adminName -> adminName
        else -> "$provinceDisplay / $adminName"
    }
    return ResolvedCity(
        name = adminName.trimCitySuffix(),
        code = adminCode,
        fullName = displayName,
    )
}

private fun String.trimCitySuffix(): String {
    // The length check keeps a two-character name ending in "市" whole; "杭州市" becomes "杭州".
    return if (length > 2 && endsWith("市")) dropLast(1) else this
}
