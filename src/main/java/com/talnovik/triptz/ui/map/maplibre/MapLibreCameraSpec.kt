/*
 * Tells the map camera where to go: centred on one point at a zoom level, or framed around a
 * bounds box.
 */
package com.talnovik.triptz.ui.map.maplibre

import com.talnovik.triptz.ui.map.RouteMapBounds
import com.talnovik.triptz.ui.map.RouteMapPoint

internal sealed interface MapLibreCameraSpec {
    data class Focus(
        val target: RouteMapPoint,
        val zoom: Double,
    ) : MapLibreCameraSpec

    data class FitBounds(val bounds: RouteMapBounds) : MapLibreCameraSpec
}
