/*
 * Chooses the map's starting center and zoom from a fixed priority list: focus point, focus
 * location, selected marker, first valid marker, first route point, current location, region
 * center, then a national fallback. Points taken from existing map data count only in the Tianditu
 * reference with finite, in-range coordinates. RouteCoordinate inputs may also be WGS84. The
 * returned source drives routeMapShouldAutoLocate, and routeMapPendingCameraViewport compares
 * later viewports with the one used at creation.
 */
@file:JvmName("RouteMapInitialViewportKt")

package com.talnovik.triptz.ui.map.tianditu

import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.ui.map.RouteMapMarker
import com.talnovik.triptz.ui.map.RouteMapPoint

/**
 * Last-resort center in the Tianditu reference, used when every other candidate is missing or
 * rejected.
 */
private val NationalFallbackCenter = RouteMapPoint(
    longitude = 105.0,
    latitude = 35.0,
    coordinateReference = RouteCoordinateReference.Tianditu,
)
/**
 * References accepted when converting a RouteCoordinate; points from existing map data must be
 * Tianditu only.
 */
private val InitialCameraReferences = setOf(
    RouteCoordinateReference.Wgs84,
    RouteCoordinateReference.Tianditu,
)
/**
 * Only viewports that ended on a fallback allow the follow-up location request.
 */
private val LocationBootstrapViewportSources = setOf(
    RouteMapInitialViewportSource.RegionFallback,
    RouteMapInitialViewportSource.NationalFallback,
)
/**
 * Higher means closer: 15 for a concrete point or location, 10 for a region, 4 for the national
 * view.
 */
private const val ExistingPointInitialZoom = 15.0
private const val CurrentLocationInitialZoom = 15.0
private const val RegionFallbackZoom = 10.0
private const val NationalFallbackZoom = 4.0

internal fun resolveRouteMapInitialViewport(
    focusPoint: RouteMapPoint?,
    focusLocation: RouteCoordinate? = null,
    markers: List<RouteMapMarker>,
    routePoints: List<RouteMapPoint>,
    currentLocation: RouteCoordinate?,
    regionCenter: RouteMapPoint? = null,
): RouteMapInitialViewport {
    // The first non-null candidate wins. Only the first selected marker is tried. If its point is
    // WGS84, other selected markers are skipped and the first Tianditu marker of any kind is
    // taken.
    val existingPoint = focusPoint?.takeIf(::isSafeExistingMapPoint)
        ?: focusLocation?.toSafeInitialCameraPoint()
        ?: markers.firstOrNull(RouteMapMarker::selected)
            ?.point
            ?.takeIf(::isSafeExistingMapPoint)
        ?: markers
            .asSequence()
            .map(RouteMapMarker::point)
            .firstOrNull(::isSafeExistingMapPoint)
        ?: routePoints.firstOrNull(::isSafeExistingMapPoint)
    if (existingPoint != null) {
        return RouteMapInitialViewport(
            center = existingPoint,
            zoom = ExistingPointInitialZoom,
            source = RouteMapInitialViewportSource.ExistingPoint,
        )
    }

    // Reached only when no existing point passed the checks.
    currentLocation?.toSafeInitialCameraPoint()?.let { current ->
        return RouteMapInitialViewport(
            center = current,
            zoom = CurrentLocationInitialZoom,
            source = RouteMapInitialViewportSource.CurrentLocation,
        )
    }

    val region = regionCenter?.takeIf(::isSafeExistingMapPoint)
    if (region != null) {
        return RouteMapInitialViewport(
            center = region,
            zoom = RegionFallbackZoom,
            source = RouteMapInitialViewportSource.RegionFallback,
        )
    }

    return RouteMapInitialViewport(
        center = NationalFallbackCenter,
        zoom = NationalFallbackZoom,
        source = RouteMapInitialViewportSource.NationalFallback,
    )
}

/** 入口位置是否允许地图创建后再请求当前位置。 */
internal fun routeMapShouldAutoLocate(
    viewportSource: RouteMapInitialViewportSource,
    hasLocationPermission: Boolean,
    hasAttemptedCurrentLocation: Boolean,
): Boolean {
    // NationalFallback with permission and no earlier attempt gives true. Once an attempt is
    // recorded, it gives false.
    return viewportSource in LocationBootstrapViewportSources && hasLocationPermission &&
        !hasAttemptedCurrentLocation
}

/** 地图已初始化且最新视口与初始视口不同时，返回需要补发的相机视口。 */
internal fun routeMapPendingCameraViewport(
    initializedViewport: RouteMapInitialViewport?,
    latestViewport: RouteMapInitialViewport,
): RouteMapInitialViewport? =
    latestViewport.takeIf { initializedViewport != null && latestViewport != initializedViewport }

private fun isSafeExistingMapPoint(point: RouteMapPoint): Boolean =
    point.coordinateReference == RouteCoordinateReference.Tianditu &&
        point.hasValidCoordinate()

private fun RouteMapPoint.isSafeInitialCameraPoint(): Boolean =
    coordinateReference in InitialCameraReferences &&
        hasValidCoordinate()

private fun RouteMapPoint.hasValidCoordinate(): Boolean =
    longitude.isFinite() && longitude in -180.0..180.0 &&
        latitude.isFinite() && latitude in -90.0..90.0

private fun RouteCoordinate.toSafeInitialCameraPoint(): RouteMapPoint? =
    takeIf {
        // These are the same finite, inclusive-range checks as in hasValidCoordinate. The
        // converted point keeps its own reference.
        reference in InitialCameraReferences &&
            longitude.isFinite() && longitude in -180.0..180.0 &&
            latitude.isFinite() && latitude in -90.0..90.0
    }
        ?.let { RouteMapPoint(longitude = longitude, latitude = latitude, coordinateReference = reference) }
