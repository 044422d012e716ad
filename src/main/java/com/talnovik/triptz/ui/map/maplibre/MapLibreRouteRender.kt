/*
 * Validates markers, route points, focus and viewport insets for the vector map, then either
 * builds a render input with a chosen camera or returns a rejection message.
 * prepareMapLibreRouteRenderInput runs its checks in a fixed order (size caps, marker fields,
 * WGS84 ranges, inset range) and stops at the first failure. It then collapses repeated route
 * points and picks a camera by priority. resolveMapLibreBounds builds the fit box, crossing the
 * antimeridian when that wraps the points more tightly. mapLibreRenderAckMatches checks a rendered
 * event against the input last sent.
 */
package com.talnovik.triptz.ui.map.maplibre

import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.ui.map.RouteMapBounds
import com.talnovik.triptz.ui.map.RouteMapMarker
import com.talnovik.triptz.ui.map.RouteMapMode
import com.talnovik.triptz.ui.map.RouteMapPoint

internal const val MapLibreMaximumMarkerCount = 128
internal const val MapLibreMaximumRoutePointCount = 256

/**
 * Used at zoom 4 only when no focus, route, marker, user location or valid region center exists.
 */
private val MapLibreNationalFallbackCenter = RouteMapPoint(
    longitude = 104.1954,
    latitude = 35.8617,
    coordinateReference = RouteCoordinateReference.Wgs84
)

internal fun prepareMapLibreRouteRenderInput(
    markers: List<RouteMapMarker>,
    routePoints: List<RouteMapPoint>,
    focusPoint: RouteMapPoint?,
    focusLocation: RouteCoordinate?,
    currentLocation: RouteCoordinate?,
    regionCenter: RouteMapPoint?,
    viewportInsetsDp: MapLibreViewportInsetsDp,
    mode: RouteMapMode,
    cameraRequestToken: Int
): MapLibreRouteRenderPreparation {
    // The size caps are checked before any per-item work, and exceeding either one rejects the
    // whole render.
    if (
        markers.size > MapLibreMaximumMarkerCount ||
        routePoints.size > MapLibreMaximumRoutePointCount
    ) {
        return MapLibreRouteRenderPreparation.Rejected("路线点数量超过矢量地图上限")
    }
    val markerIds = markers.map { it.id }
    // Duplicate ids are detected by comparing the set size with the list size.
    val markersValid = markerIds.toSet().size == markers.size &&
        markers.all { marker ->
            marker.id.isNotBlank() &&
                marker.id.length <= 128 &&
                marker.title.length <= 256 &&
                (marker.subtitle?.length ?: 0) <= 512
        }
    if (!markersValid) {
        return MapLibreRouteRenderPreparation.Rejected("路线标记未通过矢量地图校验")
    }

    // Drops only points equal to the one just kept, so A,A,B,A becomes A,B,A.
    val normalizedPoints = routePoints.fold(listOf<RouteMapPoint>()) { points, point ->
        if (points.lastOrNull() == point) points else points + point
    }
    val markerPoints = markers.map { it.point }
    val allPoints = normalizedPoints + markerPoints + listOfNotNull(focusPoint)
    // focusPoint is validated here, but regionCenter is not: an invalid region center is silently
    // ignored below rather than rejected.
    if (!allPoints.all { it.isMapLibreWgs84Point() }) {
        return MapLibreRouteRenderPreparation.Rejected("路线坐标未通过 WGS84 矢量地图校验")
    }
    val insets = listOf(
        viewportInsetsDp.top,
        viewportInsetsDp.right,
        viewportInsetsDp.bottom,
        viewportInsetsDp.left
    )
    if (insets.any { inset -> inset !in 0..4096 }) {
        return MapLibreRouteRenderPreparation.Rejected("地图安全边距超出范围")
    }

    // A focusLocation that fails conversion yields null, so focusPoint is used instead.
    val convertedFocus = focusLocation?.toMapLibrePoint() ?: focusPoint
    val converterUserPoint = currentLocation?.toMapLibrePoint()
    val validRegionCenter = regionCenter?.takeIf(RouteMapPoint::isMapLibreWgs84Point)
    // distinct() makes a route and marker sharing one spot count as a single point, which gives a
    // zoom 14 focus instead of a zero-size box.
    val fitPoints = (normalizedPoints + markerPoints).distinct()
    val camera = when {
        convertedFocus != null -> MapLibreCameraSpec.Focus(convertedFocus, zoom = 15.0)
        fitPoints.size >= 2 -> MapLibreCameraSpec.FitBounds(resolveMapLibreBounds(fitPoints))
        fitPoints.size == 1 -> MapLibreCameraSpec.Focus(fitPoints.single(), zoom = 14.0)
        converterUserPoint != null -> MapLibreCameraSpec.Focus(converterUserPoint, zoom = 13.0)
        validRegionCenter != null -> MapLibreCameraSpec.Focus(validRegionCenter, zoom = 10.0)
        else -> MapLibreCameraSpec.Focus(MapLibreNationalFallbackCenter, zoom = 4.0)
    }
    return MapLibreRouteRenderPreparation.Ready(
        MapLibreRouteRenderInput(
            markers,
            normalizedPoints,
            viewportInsetsDp,
            mode,
            camera,
            cameraRequestToken
        )
    )
}

/**
 * Throws IllegalArgumentException on an empty list or any point outside the WGS84 ranges.
 */
internal fun resolveMapLibreBounds(points: List<RouteMapPoint>): RouteMapBounds {
    require(points.isNotEmpty() && points.all(RouteMapPoint::isMapLibreWgs84Point))
    val south = points.minOf(RouteMapPoint::latitude)
    val north = points.maxOf(RouteMapPoint::latitude)
    if (points.size == 1) {
        val longitude = points.single().longitude
        return RouteMapBounds(
            west = longitude,
            south = south,
            east = longitude,
            north = north,
            crossesAntimeridian = false
        )
    }

    val normalizedLongitudes = points
        .map { point -> point.longitude.normalizedLongitude360() }
        .sorted()
    // The widest empty gap on the longitude circle marks where the bounds are cut open.
    var largestGap = -1.0
    var gapStartIndex = 0
    // The last gap wraps around to the first longitude plus 360. Because the comparison is strict,
    // the earliest of several equal gaps wins.
    normalizedLongitudes.indices.forEach { index ->
        val next = if (index == normalizedLongitudes.lastIndex) {
            normalizedLongitudes.first() + 360.0
        } else {
            normalizedLongitudes[index + 1]
        }
        val gap = next - normalizedLongitudes[index]
        if (gap > largestGap) {
            largestGap = gap
            gapStartIndex = index
        }
    }
    // Example with longitudes 170 and -170: the sorted values are 170 and 190, and the gaps are 20
    // and 340. So gapStartIndex is 1, west is 170 and east is -170. The coverage is 20, so the box
    // crosses the antimeridian.
    val west = normalizedLongitudes[(gapStartIndex + 1) % normalizedLongitudes.size]
        .normalizedLongitude180()
    val east = normalizedLongitudes[gapStartIndex].normalizedLongitude180()
    val antiMeridianCoverage = 360.0 - largestGap
    if (west > east && antiMeridianCoverage < 180.0) {
        return RouteMapBounds(
            west = west,
            south = south,
            east = east,
            north = north,
            crossesAntimeridian = true
        )
    }
    // Example with 10 and 20: west 10 is not greater than east 20, so the box falls through to a
    // plain min/max of the raw longitudes.
    val localLongitudes = points.map(RouteMapPoint::longitude)
    return RouteMapBounds(
        west = localLongitudes.minOf { it },
        south = south,
        east = localLongitudes.maxOf { it },
        north = north,
        crossesAntimeridian = false
    )
}

/**
 * Kotlin % keeps the sign of the dividend, so -170 becomes -170, then 190, then 190.
 */
private fun Double.normalizedLongitude360(): Double =
    ((this % 360.0) + 360.0) % 360.0

private fun Double.normalizedLongitude180(): Double {
    val normalized = normalizedLongitude360()
    // 180 stays 180 and 190 becomes -170.
    return if (normalized > 180.0) normalized - 360.0 else normalized
}

/**
 * Both range ends are inclusive, so -180 and 180 are accepted.
 */
internal fun RouteMapPoint.isMapLibreWgs84Point(): Boolean =
    longitude.isFinite() &&
        longitude in -180.0..180.0 &&
        latitude.isFinite() &&
        latitude in -85.051129..85.051129 &&
        coordinateReference == RouteCoordinateReference.Wgs84

/**
 * Returns null rather than rejecting, which lets the caller fall back to other camera targets.
 */
private fun RouteCoordinate.toMapLibrePoint(): RouteMapPoint? {
    if (
        reference != RouteCoordinateReference.Wgs84 ||
        !longitude.isFinite() ||
        longitude !in -180.0..180.0 ||
        !latitude.isFinite() ||
        latitude !in -85.051129..85.051129
    ) {
        return null
    }
    return RouteMapPoint(longitude, latitude, RouteCoordinateReference.Wgs84)
}

/**
 * cameraCommandId is compared directly, so null matches null. The counts are checked against the
 * deduplicated route points, not the caller's raw list.
 */
internal fun mapLibreRenderAckMatches(
    expectedRequestId: String?,
    expectedInput: MapLibreRouteRenderInput?,
    expectedCommandId: String?,
    event: MapLibreProtocolEvent.Rendered
): Boolean =
    expectedRequestId != null &&
        expectedInput != null &&
        event.requestId == expectedRequestId &&
        event.cameraCommandId == expectedCommandId &&
        event.markerCount == expectedInput.markers.size &&
        event.routePointCount == expectedInput.routePoints.size
