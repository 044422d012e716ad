/*
 * Reduces a road route polyline to at most maximumCount points while keeping it tied to the
 * expected stops, and returns an empty list on any failure. Input points become service points
 * with consecutive duplicates dropped, and roadStopAnchorIndices then locates the stops on that
 * line. A line already within the limit is returned as is. A longer one is projected to metric
 * coordinates, simplified stretch by stretch between anchors, and checked against the stops again.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.map.RouteRoadPlanningOptions
import com.talnovik.triptz.core.map.tianditu.roadStopAnchorIndices
import com.talnovik.triptz.core.map.tianditu.toRoadMetricCoordinate
import com.talnovik.triptz.core.map.tianditu.TiandituServicePoint
import com.talnovik.triptz.ui.map.RouteMapPoint

import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier

internal fun reduceRoadRouteGeometry(
    points: List<RouteMapPoint>,
    maximumCount: Int = 256,
    expectedStops: List<RouteMapPoint> = listOfNotNull(points.firstOrNull(), points.lastOrNull()),
    options: RouteRoadPlanningOptions = RouteRoadPlanningOptions(),
    cancellationCheck: () -> Unit = {},
): List<RouteMapPoint> {
    if (!options.isValid() || maximumCount < 2) return emptyList()
    val servicePoints = ArrayList<TiandituServicePoint>(points.size)
    points.forEachIndexed { index, point ->
        if (index % 64 == 0) cancellationCheck()
        val servicePoint = TiandituServicePoint(point.longitude, point.latitude, point.coordinateReference)
        if (servicePoints.lastOrNull() != servicePoint) servicePoints += servicePoint
    }
    val expectedServicePoints = expectedStops.map { stop ->
        TiandituServicePoint(stop.longitude, stop.latitude, stop.coordinateReference)
    }
    val stopAnchorIndices = roadStopAnchorIndices(
        servicePoints,
        expectedServicePoints,
        options.maxStopDistanceMeters,
        cancellationCheck,
    ) ?: return emptyList()
    // The anchors alone would already exceed the limit, so the reduction fails before any
    // simplification.
    if (stopAnchorIndices.size > maximumCount) return emptyList()
    if (servicePoints.size <= maximumCount) {
        return servicePoints.map { point ->
            RouteMapPoint(point.longitude, point.latitude, point.coordinateReference)
        }
    }

    val metricCoordinates = servicePoints.map(TiandituServicePoint::toRoadMetricCoordinate)
    // Simplified coordinates are mapped back to service points by coordinate value. A coordinate
    // with no match aborts with an empty list.
    val coordinateMapping = metricCoordinates.zip(servicePoints).toMap()
    val geometryFactory = GeometryFactory()
    val simplifiedPoints = ArrayList<TiandituServicePoint>()
    // Each stretch between consecutive stop anchors is simplified on its own so the anchors survive.
    stopAnchorIndices.zipWithNext().forEach { (startIndex, endIndex) ->
        cancellationCheck()
        val segment = geometryFactory.createLineString(
            metricCoordinates.subList(startIndex, endIndex + 1).toTypedArray(),
        )
        DouglasPeuckerSimplifier.simplify(segment, options.maxGeometryDeviationMeters).coordinates.forEach { coordinate ->
            val point = coordinateMapping[coordinate] ?: return emptyList()
            // Each stretch starts at the previous stretch's end anchor, so this check adds a
            // shared anchor only once. For example, anchors 0, 40, 99 give stretches 0..40 and
            // 40..99, and point 40 is added once.
            if (simplifiedPoints.lastOrNull() != point) simplifiedPoints += point
        }
        // Going over the limit after any stretch fails the whole reduction.
        if (simplifiedPoints.size > maximumCount) return emptyList()
    }

    cancellationCheck()
    // The simplified line must still pass the stop-anchor check, or the result is discarded.
    if (
        roadStopAnchorIndices(
            simplifiedPoints,
            expectedServicePoints,
            options.maxStopDistanceMeters,
            cancellationCheck,
        ) == null
    ) return emptyList()
    return simplifiedPoints.map { point ->
        RouteMapPoint(point.longitude, point.latitude, point.coordinateReference)
    }
}
