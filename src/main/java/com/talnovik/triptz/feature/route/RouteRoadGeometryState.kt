/*
 * Models the road geometry result as loading, ready with its points, or unavailable with a
 * message.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.ui.map.RouteMapPoint

internal sealed interface RouteRoadGeometryState {
    data object Loading : RouteRoadGeometryState

    data class Ready(val points: List<RouteMapPoint>) : RouteRoadGeometryState

    data class Unavailable(val message: String) : RouteRoadGeometryState
}
