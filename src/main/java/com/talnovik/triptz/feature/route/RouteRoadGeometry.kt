/*
 * Decides whether a route can be drawn along real roads and exposes the result as Compose state.
 * It picks an API key from the runtime config, derives an initial state directly from the inputs,
 * and then runs a launched effect that fetches road points through RouteRoadPlanner off the main
 * thread. Each effect run takes a new id from a request gate, and only the run that still holds
 * the current id may write its result, so superseded plans are dropped. The state is Loading,
 * Ready with points, or Unavailable with a user message, and the helpers turn it into a polyline
 * or status text.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.talnovik.triptz.core.map.tianditu.TiandituRouteTransportMode
import com.talnovik.triptz.core.map.tianditu.TiandituServiceErrorCode
import com.talnovik.triptz.core.map.tianditu.TiandituServiceException
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.config.normalizedForAndroid
import com.talnovik.triptz.ui.map.RouteMapPoint
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext

/**
 * Returns the trimmed key only when there are at least two request points and a non-blank key.
 * Tianditu must also be usable, either as the map provider or as the search provider on an
 * OpenFreeMap MapLibre map that uses Tianditu coordinates. Otherwise it returns null.
 */
internal fun routeRoadGeometryTiandituApiKey(
    runtimeConfig: RouteMapRuntimeConfig,
    routePoints: List<RouteMapPoint>,
): String? {
    val requestPoints = routeRoadGeometryTiandituRequestPoints(routePoints)
    if ((requestPoints?.size ?: 0) < 2) return null
    val runtime = runtimeConfig.normalizedForAndroid()
    val apiKey = runtime.apiKey?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val tiandituEnabled = when {
        runtime.provider == "tianditu" -> runtime.enabled
        runtime.provider == "maplibre" &&
            runtime.enabled &&
            runtime.maplibre?.source == "openfreemap" &&
            runtime.search?.provider == "tianditu" &&
            runtime.search.enabled &&
            runtime.search.coordinateReference == "tianditu" -> true

        else -> false
    }
    return apiKey.takeIf { tiandituEnabled }
}

/**
 * Only Ready yields points; Loading and Unavailable give an empty polyline.
 */
internal fun routeMapPolylineForRoadGeometry(state: RouteRoadGeometryState): List<RouteMapPoint> =
    (state as? RouteRoadGeometryState.Ready)?.points.orEmpty()

internal fun RouteRoadGeometryState.statusMessage(): String? =
    when (this) {
        RouteRoadGeometryState.Loading -> "正在按道路规划路线…"
        is RouteRoadGeometryState.Ready -> null
        is RouteRoadGeometryState.Unavailable -> message
    }

@Composable
internal fun rememberRouteRoadGeometry(
    routePoints: List<RouteMapPoint>,
    runtimeConfig: RouteMapRuntimeConfig,
    service: TiandituWebService?,
    invalidLocationCount: Int = 0,
    mode: TiandituRouteTransportMode = TiandituRouteTransportMode.Driving,
    revision: Int = 0,
): RouteRoadGeometryState {
    val requestPoints = remember(routePoints) {
        routeRoadGeometryTiandituRequestPoints(routePoints)
    }
    // Keyed on the points as well, because the key is withheld when fewer than two request points
    // exist.
    val apiKey = remember(runtimeConfig, routePoints) {
        routeRoadGeometryTiandituApiKey(runtimeConfig, routePoints)
    }
    val roadPlanning = runtimeConfig.roadPlanning
    // Null when there is no service; the effect then keeps the initial state.
    val planner = remember(service) { service?.let(::RouteRoadPlanner) }
    val initialState = remember(
        routePoints,
        apiKey,
        service,
        roadPlanning,
        invalidLocationCount,
        mode,
        revision,
    ) {
        // Checks run in order. For example, an invalid location wins over an invalid planning
        // config, and a route over maxStopCount (say 12 stops with a maximum of 10) is rejected
        // before the service or key is looked at.
        when {
            // Any invalid location is reported as incomplete locations, the same message as
            // points that could not be turned into request points.
            invalidLocationCount > 0 || requestPoints == null ->
                RouteRoadGeometryState.Unavailable("部分地点位置不完整，请补充后重试")

            !roadPlanning.isValid() ->
                RouteRoadGeometryState.Unavailable("暂时无法规划路线，请稍后重试")

            routePoints.size > roadPlanning.maxStopCount ->
                RouteRoadGeometryState.Unavailable("路线地点较多，请切换到单日查看")

            // Fewer than two request points leave nothing to connect, so this is Ready with no
            // points rather than an error.
            requestPoints.size < 2 -> RouteRoadGeometryState.Ready(emptyList())
            service == null || apiKey == null -> RouteRoadGeometryState.Unavailable("暂时无法规划路线，请稍后重试")
            else -> RouteRoadGeometryState.Loading
        }
    }
    // Recreated whenever any input changes, so the returned value falls back to the new initial
    // state in the same composition instead of showing a stale plan until the effect runs.
    val state = remember(
        initialState,
        routePoints,
        apiKey,
        service,
        roadPlanning,
        invalidLocationCount,
        mode,
        revision,
    ) {
        mutableStateOf(initialState)
    }
    // Only the most recently started request may publish its result.
    val requestGate = remember { RouteRoadGeometryRequestGate() }
    DisposableEffect(requestGate) {
        RouteRoadGeometryRememberRouteRoadGeometryLambdaLambdaInlinedOnDisposeClosure12x11x1(requestGate)
    }

    LaunchedEffect(
        routePoints,
        apiKey,
        service,
        roadPlanning,
        invalidLocationCount,
        mode,
        revision,
    ) {
        // The id is taken before the early exit, so even a run that never calls the service makes
        // any older, still-running request stale.
        val requestId = requestGate.begin()
        // The null checks repeat what Loading already implies, but they let these values be used
        // as non-null below.
        if (initialState !is RouteRoadGeometryState.Loading || requestPoints == null || planner == null || apiKey == null) {
            state.value = initialState
            return@LaunchedEffect
        }
        state.value = RouteRoadGeometryState.Loading
        // runCatching also captures cancellation. The failure branch therefore rethrows plain
        // cancellation, such as the effect restarting on new keys, to end the coroutine, while a
        // timeout is turned into a message. Both branches return without writing if a newer
        // request has begun.
        val next = runCatching {
            withContext(
                Dispatchers.Default,
                RouteRoadGeometryRememberRouteRoadGeometryReducedClosure2x1x1(
                    planner,
                    apiKey,
                    requestPoints,
                    mode,
                    roadPlanning,
                ),
            )
        }.fold(
            onSuccess = { points ->
                if (!requestGate.isCurrent(requestId)) return@LaunchedEffect
                RouteRoadGeometryState.Ready(points)
            },
            onFailure = { error ->
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                if (!requestGate.isCurrent(requestId)) return@LaunchedEffect
                val message = when (error) {
                    is TimeoutCancellationException -> "规划时间较长，请重试或切换单日查看"
                    is TiandituServiceException -> error.toRoadGeometryMessage()
                    else -> "道路路线暂时不可用，已保留地点标记"
                }
                RouteRoadGeometryState.Unavailable(message)
            },
        )
        state.value = next
    }

    // Reading the value here makes the composable recompose whenever the effect writes a new
    // state.
    return state.value
}

/**
 * Maps service error codes to messages; any code not listed gets the same generic fallback used
 * for unknown errors.
 */
private fun TiandituServiceException.toRoadGeometryMessage(): String =
    when (code) {
        TiandituServiceErrorCode.PrivacyConsentRequired -> "同意隐私政策后可使用道路路线"
        TiandituServiceErrorCode.ApplicationReviewRejected -> "道路路线暂时不可用，请稍后重试"
        TiandituServiceErrorCode.InvalidConfiguration,
        TiandituServiceErrorCode.PermissionDenied -> "暂时无法规划路线，请稍后重试"

        else -> "道路路线暂时不可用，已保留地点标记"
    }
