/*
 * Holds one route-map position: a projected coordinate, its elapsed-realtime capture time and an
 * optional accuracy in meters.
 */
package com.talnovik.triptz.core.location

import com.talnovik.triptz.core.map.RouteCoordinate

data class RouteMapCurrentLocationSnapshot(
    val coordinate: RouteCoordinate,
    val capturedAtElapsedRealtimeMillis: Long,
    val accuracyMeters: Float?,
) {
    // 只输出坐标系与是否带精度，不输出坐标值。
    override fun toString(): String {
        return "RouteMapCurrentLocationSnapshot(" +
            "reference=${coordinate.reference.wireValue}, " +
            "accuracyConfigured=${accuracyMeters != null})"
    }
}
