/*
 * Holds a starting camera center, zoom and the source that chose them; toString hides the center
 * and zoom.
 */
package com.talnovik.triptz.ui.map.tianditu

import com.talnovik.triptz.ui.map.RouteMapPoint

data class RouteMapInitialViewport(
    val center: RouteMapPoint,
    val zoom: Double,
    val source: RouteMapInitialViewportSource,
) {
    override fun toString(): String = "RouteMapInitialViewport(source=$source, center=<redacted>, zoom=<redacted>)"
}
