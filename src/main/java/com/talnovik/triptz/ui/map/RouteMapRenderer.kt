/*
 * Chooses which map provider can draw a route and projects every marker, route point, focus point
 * and camera coordinate into that provider's coordinate reference, then composes the matching map
 * view or a fallback message. resolveRouteMapScene tries MapLibre (WGS84) first and falls back to
 * Tianditu when an API key exists, while resolveRouteMapRuntimeFailureFallback covers the case
 * where MapLibre failed after it was shown. Projection is all-or-nothing: projectStrictScene
 * returns null if any single point cannot be projected, and callers then stamp the provider onto
 * the scene with copy. RouteMapRenderer keeps a remembered failure flag that switches it from the
 * first resolver to the fallback one.
 */
package com.talnovik.triptz.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateProjector
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.core.map.external.ExternalMapIntentLauncher
import com.talnovik.triptz.core.map.external.ExternalMapLaunchResult
import com.talnovik.triptz.core.map.external.ExternalMapUri
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.config.normalizedForAndroid
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.map.maplibre.MapLibreRouteMap
import com.talnovik.triptz.ui.map.maplibre.isMapLibreWgs84Point

/**
 * Decision order: for provider "maplibre", try a strict WGS84 projection when enabled, using the
 * display adapter only for the "openfreemap" source; if that fails or is disabled, use Tianditu
 * when the API key is non-blank, otherwise Unavailable. For example, maplibre with enabled=false
 * and a key yields a Tianditu scene. Provider "tianditu" must be enabled, and no key check happens
 * here. Any other provider string gives Unavailable with empty lists.
 */
internal fun resolveRouteMapScene(
    runtimeConfig: RouteMapRuntimeConfig,
    markers: List<RouteMapMarker>,
    routePoints: List<RouteMapPoint>,
    focusPoint: RouteMapPoint?,
): RouteMapResolvedScene {
    val config = runtimeConfig.normalizedForAndroid()
    if (config.provider == "maplibre") {
        val primary = if (config.enabled) {
            projectStrictScene(
                markers = markers,
                routePoints = routePoints,
                focusPoint = focusPoint,
                target = RouteCoordinateReference.Wgs84,
                allowDisplayAdapter = config.maplibre?.source == "openfreemap",
            )?.copy(provider = RouteMapResolvedProvider.MapLibre)
        } else {
            null
        }
        if (primary != null) {
            return primary
        }
        val apiKey = config.apiKey
        if (apiKey.isNullOrBlank()) {
            return RouteMapResolvedScene(
                provider = RouteMapResolvedProvider.Unavailable,
                markers = emptyList(),
                routePoints = emptyList(),
                focusPoint = null,
            )
        }
        return projectStrictScene(
            markers = markers,
            routePoints = routePoints,
            focusPoint = focusPoint,
            target = RouteCoordinateReference.Tianditu,
            allowDisplayAdapter = true,
        )?.copy(provider = RouteMapResolvedProvider.Tianditu) ?: RouteMapResolvedScene(
            provider = RouteMapResolvedProvider.Unavailable,
            markers = emptyList(),
            routePoints = emptyList(),
            focusPoint = null,
        )
    }

    // Unlike the MapLibre branch, this path does not look at apiKey before projecting.
    if (config.provider == "tianditu" && config.enabled) {
        return projectStrictScene(
            markers = markers,
            routePoints = routePoints,
            focusPoint = focusPoint,
            target = RouteCoordinateReference.Tianditu,
            allowDisplayAdapter = true,
        )?.copy(provider = RouteMapResolvedProvider.Tianditu) ?: RouteMapResolvedScene(
            provider = RouteMapResolvedProvider.Unavailable,
            markers = emptyList(),
            routePoints = emptyList(),
            focusPoint = null,
        )
    }

    return RouteMapResolvedScene(
        provider = RouteMapResolvedProvider.Unavailable,
        markers = emptyList(),
        routePoints = emptyList(),
        focusPoint = null,
    )
}

/**
 * Runs the full scene resolution with route points taken from the markers and no focus point, so
 * the count reflects provider choice as well as projection. Because projection is all-or-nothing,
 * the result is either markers.size or 0. For example, 3 markers where one cannot be projected to
 * any available reference give 0.
 */
internal fun countRenderableRouteMapMarkers(
    runtimeConfig: RouteMapRuntimeConfig,
    markers: List<RouteMapMarker>,
): Int {
    val scene = resolveRouteMapScene(
        runtimeConfig = runtimeConfig,
        markers = markers,
        routePoints = markers.map { marker -> marker.point },
        focusPoint = null,
    )
    return scene.markers.size
}

/**
 * Used after MapLibre has failed at runtime. Only a "maplibre" config with source "openfreemap"
 * and a non-blank key can reach Tianditu here, and config.enabled is not checked. Every other
 * config resolves to Unavailable.
 */
internal fun resolveRouteMapRuntimeFailureFallback(
    runtimeConfig: RouteMapRuntimeConfig,
    markers: List<RouteMapMarker>,
    routePoints: List<RouteMapPoint>,
    focusPoint: RouteMapPoint?,
): RouteMapResolvedScene {
    val config = runtimeConfig.normalizedForAndroid()
    if (config.provider == "maplibre" && config.maplibre?.source == "openfreemap") {
        val apiKey = config.apiKey
        if (!apiKey.isNullOrBlank()) {
            return projectStrictScene(
                markers = markers,
                routePoints = routePoints,
                focusPoint = focusPoint,
                target = RouteCoordinateReference.Tianditu,
                allowDisplayAdapter = true,
            )?.copy(provider = RouteMapResolvedProvider.Tianditu) ?: RouteMapResolvedScene(
                provider = RouteMapResolvedProvider.Unavailable,
                markers = emptyList(),
                routePoints = emptyList(),
                focusPoint = null,
            )
        }
    }
    return RouteMapResolvedScene(
        provider = RouteMapResolvedProvider.Unavailable,
        markers = emptyList(),
        routePoints = emptyList(),
        focusPoint = null,
    )
}

/**
 * Public entry point. Camera inputs are projected against the provider that was actually resolved,
 * so after a fallback they land in the Tianditu reference rather than WGS84.
 */
@Composable
fun RouteMapRenderer(
    markers: List<RouteMapMarker>,
    modifier: Modifier = Modifier,
    routePoints: List<RouteMapPoint> = markers.map { marker -> marker.point },
    focusPoint: RouteMapPoint? = null,
    cameraCenter: RouteCoordinate? = null,
    cameraTarget: RouteCoordinate? = null,
    cameraPoint: RouteMapPoint? = null,
    zoomLevel: Int = 0,
    insets: RouteMapViewportInsets = RouteMapViewportInsets(),
    mode: RouteMapMode = RouteMapMode.Preview,
    onPointSelected: ((RouteMapPoint) -> Unit)? = null,
    onCameraIdle: ((RouteMapCameraIdle) -> Unit)? = null,
    onMarkerClick: ((String, RouteMapPoint) -> Unit)? = null,
    externalUris: List<ExternalMapUri> = emptyList(),
    onExternalLaunch: ((ExternalMapLaunchResult) -> Unit)? = null,
    unavailableTitle: String = "路线地图暂不可用",
    unavailableMessage: String = "请稍后重试。",
) {
    val runtimeConfig = LocalRouteMapRuntimeConfig.current.normalizedForAndroid()
    // The remember keys reset the failure flag whenever the config, markers, route points or focus
    // point change, so new input tries the primary scene again.
    var mapLibreFailed by remember(runtimeConfig, markers, routePoints, focusPoint) {
        mutableStateOf(false)
    }
    // Once the flag is set, the fallback resolver replaces the primary one on the next
    // recomposition.
    val scene = if (mapLibreFailed) {
        resolveRouteMapRuntimeFailureFallback(
            runtimeConfig = runtimeConfig,
            markers = markers,
            routePoints = routePoints,
            focusPoint = focusPoint,
        )
    } else {
        resolveRouteMapScene(
            runtimeConfig = runtimeConfig,
            markers = markers,
            routePoints = routePoints,
            focusPoint = focusPoint,
        )
    }
    // Each camera value becomes null when the scene is Unavailable or when its own projection
    // fails. Markers are not affected by this.
    val projectedCameraCenter = cameraCenter?.let { source ->
        projectRouteMapCameraCoordinate(runtimeConfig, scene.provider, source)
    }
    val projectedCameraTarget = cameraTarget?.let { source ->
        projectRouteMapCameraCoordinate(runtimeConfig, scene.provider, source)
    }
    // cameraPoint goes through RouteCoordinate for projection and is then turned back into a
    // RouteMapPoint, keeping the reference that the projector returned.
    val projectedCameraPoint = cameraPoint?.let { source ->
        projectRouteMapCameraCoordinate(runtimeConfig, scene.provider, source.toRouteCoordinate())
            ?.toRouteMapPoint()
    }

    when (scene.provider) {
        RouteMapResolvedProvider.MapLibre -> {
            Box(
                modifier = modifier.testTag("route-map-renderer-maplibre"),
                contentAlignment = Alignment.TopStart,
            ) {
                MapLibreRouteMap(
                    markers = scene.markers,
                    modifier = Modifier.fillMaxSize(),
                    routePoints = scene.routePoints,
                    focusPoint = scene.focusPoint,
                    endCoordinate = projectedCameraCenter,
                    startCoordinate = projectedCameraTarget,
                    highlightedPoint = projectedCameraPoint,
                    selectedIndex = zoomLevel,
                    insets = insets,
                    mode = mode,
                    onPointSelected = onPointSelected,
                    onCameraIdle = onCameraIdle,
                    onMarkerTap = onMarkerClick,
                    onRetry = {
                        mapLibreFailed = true
                    },
                    unavailableTitle = unavailableTitle,
                    unavailableDescription = unavailableMessage,
                )
                // Drawn after the map inside the same Box, so it sits on top of the map at the
                // bottom centre.
                RouteMapExternalNavigationBar(
                    externalUris = externalUris,
                    onExternalLaunch = onExternalLaunch,
                    insets = insets,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }

        RouteMapResolvedProvider.Tianditu -> {
            // A MapLibre config that fell back still says provider "maplibre", so the copy sets
            // provider to "tianditu" and enables it only when a key is present.
            val tiandituRuntimeConfig =
                runtimeConfig.copy(
                    provider = "tianditu",
                    enabled = !runtimeConfig.apiKey.isNullOrBlank(),
                )
            Box(
                modifier = modifier.testTag("route-map-renderer-tianditu"),
                contentAlignment = Alignment.TopStart,
            ) {
                // Overrides LocalRouteMapRuntimeConfig for everything composed inside, so any code
                // that reads it there gets the Tianditu-shaped copy instead of the caller's
                // config.
                CompositionLocalProvider(LocalRouteMapRuntimeConfig provides tiandituRuntimeConfig) {
                    RouteMapRendererContent(
                        scene = scene,
                        cameraCenter = projectedCameraCenter,
                        cameraTarget = projectedCameraTarget,
                        cameraPoint = projectedCameraPoint,
                        zoomLevel = zoomLevel,
                        insets = insets,
                        mode = mode,
                        onPointSelected = onPointSelected,
                        onCameraIdle = onCameraIdle,
                        onMarkerClick = onMarkerClick,
                        externalUris = externalUris,
                        onExternalLaunch = onExternalLaunch,
                        unavailableTitle = unavailableTitle,
                        unavailableMessage = unavailableMessage,
                    )
                }
            }
        }

        RouteMapResolvedProvider.Unavailable -> {
            // The MapLibre-specific text replaces the caller's message whenever the configured
            // provider is "maplibre", whatever caused the scene to be unavailable.
            RouteMapRendererUnavailable(
                title = unavailableTitle,
                message =
                    if (runtimeConfig.provider == "maplibre") {
                        "路线坐标无法完整投影到同一地图基准，已保留文字内容。"
                    } else {
                        unavailableMessage
                    },
                modifier = modifier,
                externalUris = externalUris,
                onExternalLaunch = onExternalLaunch,
            )
        }
    }
}

/**
 * Shows one button per external map app that is installed, and nothing if the list is empty or
 * none of the apps are installed.
 */
@Composable
private fun RouteMapExternalNavigationBar(
    externalUris: List<ExternalMapUri>,
    onExternalLaunch: ((ExternalMapLaunchResult) -> Unit)?,
    insets: RouteMapViewportInsets,
    modifier: Modifier = Modifier,
) {
    if (externalUris.isEmpty()) {
        return
    }
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // Keyed on the application context, so the launcher survives recompositions and is rebuilt
    // only when that context changes.
    val launcher = remember(context.applicationContext) {
        ExternalMapIntentLauncher(context.applicationContext)
    }
    // Installation is checked once for each externalUris/launcher pair, so an app installed later
    // is noticed only after those keys change.
    val installedUris = remember(externalUris, launcher) {
        externalUris.filter { uri -> launcher.isInstalled(uri.provider) }
    }
    if (installedUris.isEmpty()) {
        return
    }
    Row(
        modifier = modifier
            .padding(
                start = 16.dp,
                end = 16.dp,
                bottom = (insets.bottomPx / density).dp + 16.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        installedUris.forEach { uri ->
            Button(
                onClick = {
                    onExternalLaunch?.invoke(launcher.launch(uri))
                },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("route-map-external-navigation-${uri.provider.wireName}"),
            ) {
                Text("打开${uri.provider.displayName}地图")
            }
        }
    }
}

/**
 * Fallback screen that offers at most one external-map action, for the first installed app in list
 * order.
 */
@Composable
private fun RouteMapRendererUnavailable(
    title: String,
    message: String,
    modifier: Modifier,
    externalUris: List<ExternalMapUri>,
    onExternalLaunch: ((ExternalMapLaunchResult) -> Unit)?,
) {
    val context = LocalContext.current
    val launcher = remember(context.applicationContext) {
        ExternalMapIntentLauncher(context.applicationContext)
    }
    // Not wrapped in remember, so installation is checked again on every recomposition.
    val firstInstalledExternal = externalUris.firstOrNull { uri -> launcher.isInstalled(uri.provider) }
    RouteMapUnavailableState(
        title = title,
        description = message,
        modifier = modifier.fillMaxSize(),
        testTag = "route-map-renderer-unavailable",
        actionTag = "route-map-renderer-external-navigation",
        action = firstInstalledExternal?.let { uri ->
            TriptzPageStateAction(label = "打开${uri.provider.displayName}地图") {
                onExternalLaunch?.invoke(launcher.launch(uri))
            }
        },
    )
}

/**
 * The `?: return null` inside each map lambda returns from projectStrictScene itself, because map
 * is inline. A single unprojectable marker, route point or focus point makes the whole scene null.
 * The Unavailable provider here is only a placeholder that callers replace through copy.
 */
private fun projectStrictScene(
    markers: List<RouteMapMarker>,
    routePoints: List<RouteMapPoint>,
    focusPoint: RouteMapPoint?,
    target: RouteCoordinateReference,
    allowDisplayAdapter: Boolean,
): RouteMapResolvedScene? {
    val projectedMarkers = markers.map { marker ->
        marker.projectTo(
            target = target,
            allowDisplayAdapter = allowDisplayAdapter,
        ) ?: return null
    }
    val projectedRoutePoints = routePoints.map { point ->
        point.projectTo(
            target = target,
            allowDisplayAdapter = allowDisplayAdapter,
        ) ?: return null
    }
    val projectedFocusPoint = focusPoint?.projectTo(
        target = target,
        allowDisplayAdapter = allowDisplayAdapter,
    ) ?: if (focusPoint == null) null else return null
    return RouteMapResolvedScene(
        provider = RouteMapResolvedProvider.Unavailable,
        markers = projectedMarkers,
        routePoints = projectedRoutePoints,
        focusPoint = projectedFocusPoint,
    )
}

/**
 * Projects only the marker's point and keeps every other field through copy. It returns null when
 * that point fails.
 */
private fun RouteMapMarker.projectTo(
    target: RouteCoordinateReference,
    allowDisplayAdapter: Boolean,
): RouteMapMarker? = point.projectTo(
    target = target,
    allowDisplayAdapter = allowDisplayAdapter,
)?.let { copy(point = it) }

/**
 * The display adapter path is used only when allowed; otherwise strict projection runs. A WGS84
 * result must also pass isMapLibreWgs84Point, so a coordinate can project successfully and still
 * be rejected for MapLibre.
 */
private fun RouteMapPoint.projectTo(
    target: RouteCoordinateReference,
    allowDisplayAdapter: Boolean,
): RouteMapPoint? {
    val projection = if (allowDisplayAdapter) {
        RouteCoordinateProjector.projectForRouteMapDisplay(toRouteCoordinate(), target)
    } else {
        RouteCoordinateProjector.project(toRouteCoordinate(), target)
    }
    val projectedPoint = projection?.toRouteMapPoint() ?: return null
    if (target == RouteCoordinateReference.Wgs84 && !projectedPoint.isMapLibreWgs84Point()) {
        return null
    }
    return projectedPoint
}

/**
 * Field mapping between the two point types: coordinateReference here becomes reference in
 * RouteCoordinate, and the reverse happens in toRouteMapPoint.
 */
private fun RouteMapPoint.toRouteCoordinate(): RouteCoordinate = RouteCoordinate(
    longitude = longitude,
    latitude = latitude,
    reference = coordinateReference,
)

private fun RouteCoordinate.toRouteMapPoint(): RouteMapPoint = RouteMapPoint(
    longitude = longitude,
    latitude = latitude,
    coordinateReference = reference,
)

/**
 * Applies the same target and adapter rules as scene resolution to a single camera coordinate.
 * Tianditu always uses the display adapter; MapLibre uses it only for the "openfreemap" source.
 * Unavailable returns null before anything is projected.
 */
internal fun projectRouteMapCameraCoordinate(
    runtimeConfig: RouteMapRuntimeConfig,
    provider: RouteMapResolvedProvider,
    coordinate: RouteCoordinate,
): RouteCoordinate? {
    val target = when (provider) {
        RouteMapResolvedProvider.MapLibre -> RouteCoordinateReference.Wgs84
        RouteMapResolvedProvider.Tianditu -> RouteCoordinateReference.Tianditu
        RouteMapResolvedProvider.Unavailable -> return null
    }
    val allowDisplayAdapter = provider == RouteMapResolvedProvider.Tianditu ||
        runtimeConfig.normalizedForAndroid().maplibre?.source == "openfreemap"
    val projected =
        if (allowDisplayAdapter) {
            RouteCoordinateProjector.projectForRouteMapDisplay(coordinate, target)
        } else {
            RouteCoordinateProjector.project(coordinate, target)
        } ?: return null
    // Applies the same MapLibre range check used for scene points, so a camera coordinate that
    // would be rejected in a scene is dropped here too.
    if (target == RouteCoordinateReference.Wgs84 && !projected.toRouteMapPoint().isMapLibreWgs84Point()) {
        return null
    }
    return projected
}
