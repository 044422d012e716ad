/*
 * Groups what one map render takes: markers, route points, viewport insets in dp, a mode, a camera
 * spec and a camera request token.
 */
package com.talnovik.triptz.ui.map.maplibre

import com.talnovik.triptz.ui.map.RouteMapMarker
import com.talnovik.triptz.ui.map.RouteMapMode
import com.talnovik.triptz.ui.map.RouteMapPoint

internal data class MapLibreRouteRenderInput(
    val markers: List<RouteMapMarker>,
    val routePoints: List<RouteMapPoint>,
    val viewportInsetsDp: MapLibreViewportInsetsDp,
    val mode: RouteMapMode,
    val camera: MapLibreCameraSpec,
    val cameraRequestToken: Int,
)
