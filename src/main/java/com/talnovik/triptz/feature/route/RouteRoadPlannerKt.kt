@file:JvmName("RouteRoadPlannerKt")

package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.map.tianditu.TiandituDrivingRouteRequest
import com.talnovik.triptz.core.map.tianditu.TiandituServiceErrorCode
import com.talnovik.triptz.core.map.tianditu.TiandituServiceException
import com.talnovik.triptz.core.map.tianditu.TiandituServicePoint

// Splits the stops into batches of up to 20, each starting at the last stop of the previous batch.
internal fun routeRoadRequestBatches(stops: List<TiandituServicePoint>): List<List<TiandituServicePoint>> {
    // One stop or none gives no segment to route.
    if (stops.size < 2) return emptyList()
    // Stepping by 19 with windows of 20 overlaps one stop. With 45 stops the starts are 0, 19 and
    // 38, giving batches 0–19, 19–38 and 38–44.
    return (0 until stops.lastIndex step TiandituDrivingRouteRequest.MaxPointCount - 1).map { start ->
        stops.subList(start, minOf(stops.size, start + TiandituDrivingRouteRequest.MaxPointCount))
    }
}

/**
 * Every planning failure is reported as a retryable malformed response.
 */
internal fun unavailableRoad(): TiandituServiceException =
    TiandituServiceException(TiandituServiceErrorCode.MalformedResponse, true, message = "暂时无法规划完整路线，请重试或切换单日查看")
