/*
 * Records which step of the viewport resolution chain produced the camera.
 */
package com.talnovik.triptz.ui.map.tianditu

enum class RouteMapInitialViewportSource {
    ExistingPoint,
    CurrentLocation,
    RegionFallback,
    NationalFallback,
}
