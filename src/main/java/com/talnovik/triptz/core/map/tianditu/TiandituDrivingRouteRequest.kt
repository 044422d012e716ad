/*
 * Carries the points, transport mode and stop-distance limit of a route query; toString shows only
 * the point count.
 */
package com.talnovik.triptz.core.map.tianditu

import com.talnovik.triptz.core.map.RouteRoadPlanningOptions

data class TiandituDrivingRouteRequest(
    val points: List<TiandituServicePoint>,
    val transportMode: TiandituRouteTransportMode = TiandituRouteTransportMode.Driving,
    val maxStopDistanceMeters: Double = RouteRoadPlanningOptions().maxStopDistanceMeters,
) {
    override fun toString(): String {
        return "TiandituDrivingRouteRequest(pointCount=${points.size}, coordinates=redacted)"
    }

    companion object {
        const val MaxPointCount = 20
    }
}
