/*
 * Bundles the markers, route points, optional focus point and the required viewport insets used to
 * render a route map.
 */
package com.talnovik.triptz.ui.map.tianditu

import com.talnovik.triptz.ui.map.RouteMapMarker
import com.talnovik.triptz.ui.map.RouteMapPoint

data class RouteMapRenderInput(
    val markers: List<RouteMapMarker>,
    val routePoints: List<RouteMapPoint>,
    val focusPoint: RouteMapPoint?,
    val viewportInsetsDp: TiandituViewportInsetsDp,
)
