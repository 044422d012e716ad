/*
 * Carries the messages the map page sends back to Kotlin, each holding only values
 * MapLibreRouteMapProtocol has already checked. decodeHello builds Hello, and decodeEvent builds
 * the other six.
 */
package com.talnovik.triptz.ui.map.maplibre

import com.talnovik.triptz.ui.map.RouteMapCameraIdle
import com.talnovik.triptz.ui.map.RouteMapPoint

internal sealed interface MapLibreProtocolEvent {
    data class Hello(val generation: Long, val webGl2Supported: Boolean) : MapLibreProtocolEvent

    data class Ready(
        val requestId: String,
        val dpr: Double,
        val canvasWidth: Int,
        val canvasHeight: Int,
        val cssWidth: Double,
        val cssHeight: Double,
        val renderedFeatureCount: Int,
    ) : MapLibreProtocolEvent

    data class Rendered(
        val requestId: String,
        val cameraCommandId: String?,
        val markerCount: Int,
        val routePointCount: Int,
    ) : MapLibreProtocolEvent

    /**
     * requestId matches either the initialize or the render request form, and code is 1 to 64
     * upper-case letters, digits or underscores.
     */
    data class Error(val requestId: String, val code: String, val retryable: Boolean) : MapLibreProtocolEvent
    data class CameraIdle(val value: RouteMapCameraIdle) : MapLibreProtocolEvent
    data class MapClick(val point: RouteMapPoint) : MapLibreProtocolEvent
    data class LegalOpen(val url: String) : MapLibreProtocolEvent
}
