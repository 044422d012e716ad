/*
 * Outcome of preparing map data: markers, a polyline and an optional focus point, or a rejection.
 */
package com.talnovik.triptz.ui.map.tianditu

import com.talnovik.triptz.ui.map.RouteMapMarker
import com.talnovik.triptz.ui.map.RouteMapPoint

sealed interface RouteMapPayloadPreparation {
    data class Ready(
        val markers: List<RouteMapMarker>,
        val polyline: List<RouteMapPoint>,
        val focusPoint: RouteMapPoint?,
    ) : RouteMapPayloadPreparation

    /**
     * A rejection carries a code and a message instead of map data.
     */
    data class Rejected(
        val code: String,
        val message: String,
    ) : RouteMapPayloadPreparation
}
