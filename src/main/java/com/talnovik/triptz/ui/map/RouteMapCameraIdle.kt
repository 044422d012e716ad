/*
 * Reports a camera at rest: center, zoom, bounds, source, and an optional command id that defaults
 * to null.
 */
package com.talnovik.triptz.ui.map

data class RouteMapCameraIdle(
    val center: RouteMapPoint,
    val zoom: Double,
    val mapBound: RouteMapBounds,
    val source: RouteMapCameraSource,
    val cameraCommandId: String? = null
)
