/*
 * Decides whether a road polyline passes close enough to an ordered list of stops, and if so
 * returns the road vertex indices that bracket each stop. Inputs are validated first, and the
 * first and last stops are checked against the road's ends by haversine distance. Each
 * intermediate stop is then projected onto road segments in Web Mercator meters using JTS
 * `LineSegment`. Projections are converted back to longitude and latitude to measure true
 * distance, and must advance monotonically along the road. Any failed check returns null.
 */
package com.talnovik.triptz.core.map.tianditu

import com.talnovik.triptz.core.map.RouteCoordinateReference
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.LineSegment
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln

/**
 * The same radius serves the haversine and the Mercator conversions, so a projection converts back
 * consistently.
 */
private const val RoadEarthRadiusMeters = 6_378_137.0

fun roadStopAnchorIndices(
    road: List<TiandituServicePoint>,
    stops: List<TiandituServicePoint>,
    maxDistanceMeters: Double,
    cancellationCheck: () -> Unit = {},
): List<Int>? {
    // Its return value is ignored, so it can only abort the work by throwing. It runs once here,
    // once per stop and every 64 segments.
    cancellationCheck()
    if (road.size < 2 ||
        stops.size < 2 ||
        !maxDistanceMeters.isFinite() ||
        maxDistanceMeters <= 0.0
    ) {
        return null
    }
    if ((road + stops).any { !it.isValidRoadPoint() }) return null
    // A longitude jump above 180° between neighbours crosses the antimeridian, which flat Mercator
    // coordinates would span the long way round.
    if (road.zipWithNext().any { (start, end) ->
            kotlin.math.abs(start.longitude - end.longitude) > 180.0
        }
    ) {
        return null
    }
    // End stops are not projected. They must lie near the road's first and last vertices, which
    // are always anchors.
    if (roadDistanceMeters(road.first(), stops.first()) > maxDistanceMeters ||
        roadDistanceMeters(road.last(), stops.last()) > maxDistanceMeters
    ) {
        return null
    }
    val roadCoordinates = road.map { it.toRoadMetricCoordinate() }
    // The sorted set drops duplicate indices when several stops share a segment.
    val anchors = sortedSetOf(0, road.lastIndex)
    // Each intermediate stop is projected onto the road no earlier than the previous stop's position.
    var minimumPosition = 0.0
    stops.drop(1).dropLast(1).forEach { stop ->
        cancellationCheck()
        var bestPosition = -1.0
        var bestDistance = Double.POSITIVE_INFINITY
        val stopCoordinate = stop.toRoadMetricCoordinate()
        // The search resumes at the segment holding `minimumPosition`. For example, 3.4 starts at
        // segment 3 with a fraction of at least 0.4.
        val firstSegment = minimumPosition.toInt().coerceAtMost(road.lastIndex - 1)
        for (segmentIndex in firstSegment until road.lastIndex) {
            if (segmentIndex % 64 == 0) cancellationCheck()
            val segment = LineSegment(roadCoordinates[segmentIndex], roadCoordinates[segmentIndex + 1])
            // JTS returns a fraction clamped to [0, 1], so points beyond an end snap to that
            // endpoint.
            var fraction = segment.segmentFraction(stopCoordinate)
            if (segmentIndex == firstSegment) {
                fraction = fraction.coerceAtLeast((minimumPosition - segmentIndex).coerceIn(0.0, 1.0))
            }
            val projection = segment.pointAlong(fraction).toRoadServicePoint()
            // The distance is measured by haversine, because Mercator meters stretch by
            // 1/cos(latitude).
            val distance = roadDistanceMeters(stop, projection)
            if (distance < bestDistance) {
                bestDistance = distance
                // A position is the segment index plus the fraction, so 5.25 is a quarter of the
                // way along segment 5→6.
                bestPosition = segmentIndex + fraction
            }
        }
        if (bestPosition < 0.0 || bestDistance > maxDistanceMeters) return null
        minimumPosition = bestPosition
        // Clamping maps a position equal to `lastIndex` onto the last segment, which keeps
        // `anchorIndex + 1` within the road. For example, 5.25 adds anchors 5 and 6.
        val anchorIndex = minimumPosition.toInt().coerceAtMost(road.lastIndex - 1)
        anchors += anchorIndex
        anchors += anchorIndex + 1
    }
    return anchors.sorted()
}

/**
 * The latitude bound is the Web Mercator limit, inside which the tangent-log projection stays
 * finite.
 */
fun TiandituServicePoint.isValidRoadPoint(): Boolean =
    coordinateReference == RouteCoordinateReference.Tianditu &&
        longitude.isFinite() &&
        longitude in -180.0..180.0 &&
        latitude.isFinite() &&
        latitude in -85.051129..85.051129

// Haversine great-circle distance.
fun roadDistanceMeters(a: TiandituServicePoint, b: TiandituServicePoint): Double {
    val latitudeA = Math.toRadians(a.latitude)
    val latitudeB = Math.toRadians(b.latitude)
    val latitudeDelta = latitudeB - latitudeA
    val longitudeDelta = Math.toRadians(b.longitude - a.longitude)
    val value = kotlin.math.sin(latitudeDelta / 2.0) * kotlin.math.sin(latitudeDelta / 2.0) +
        kotlin.math.cos(latitudeA) * kotlin.math.cos(latitudeB) *
        kotlin.math.sin(longitudeDelta / 2.0) * kotlin.math.sin(longitudeDelta / 2.0)
    // The clamp stops rounding from pushing the value outside [0, 1], which would make `sqrt` or
    // `asin` return NaN.
    return 2.0 * RoadEarthRadiusMeters * kotlin.math.asin(kotlin.math.sqrt(value.coerceIn(0.0, 1.0)))
}

// Spherical Web Mercator projection in meters.
fun TiandituServicePoint.toRoadMetricCoordinate(): Coordinate = Coordinate(
    Math.toRadians(longitude) * RoadEarthRadiusMeters,
    ln(kotlin.math.tan(kotlin.math.PI / 4.0 + Math.toRadians(latitude) / 2.0)) *
        RoadEarthRadiusMeters,
)

/**
 * Inverts `toRoadMetricCoordinate` through the inverse Mercator (Gudermannian) formula.
 */
private fun Coordinate.toRoadServicePoint(): TiandituServicePoint = TiandituServicePoint(
    longitude = Math.toDegrees(x / RoadEarthRadiusMeters),
    latitude = Math.toDegrees(2.0 * atan(exp(y / RoadEarthRadiusMeters)) - kotlin.math.PI / 2.0),
    coordinateReference = RouteCoordinateReference.Tianditu,
)
