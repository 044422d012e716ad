/*
 * Wraps one road-planning request as a suspend function that takes a coroutine scope. Invoking it
 * passes the captured key, request points, transport mode and options straight to planner.plan and
 * returns its points. The scope argument is not used.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.map.RouteRoadPlanningOptions
import com.talnovik.triptz.core.map.tianditu.TiandituRouteTransportMode
import com.talnovik.triptz.core.map.tianditu.TiandituServicePoint
import com.talnovik.triptz.ui.map.RouteMapPoint
import kotlinx.coroutines.CoroutineScope

internal class RouteRoadGeometryRememberRouteRoadGeometryReducedClosure2x1x1(
    private val planner: RouteRoadPlanner,
    private val apiKey: String,
    private val requestPoints: List<TiandituServicePoint>,
    private val transportMode: TiandituRouteTransportMode,
    private val options: RouteRoadPlanningOptions,
) : suspend (CoroutineScope) -> List<RouteMapPoint> {
    override suspend fun invoke(scope: CoroutineScope): List<RouteMapPoint> {
        return planner.plan(
            apiKey,
            requestPoints,
            transportMode,
            options,
        )
    }
}
