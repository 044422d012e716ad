/*
 * Holds serializable limits for road route planning; every default lies inside the inclusive
 * ranges that isValid checks.
 */
package com.talnovik.triptz.core.map

import kotlinx.serialization.Serializable

@Serializable
data class RouteRoadPlanningOptions(
    val maxStopDistanceMeters: Double = 75.0,
    val maxGeometryDeviationMeters: Double = 20.0,
    val maxStopCount: Int = 128,
    val requestTimeoutSeconds: Int = 30,
) {
    /**
     * All bounds are inclusive, so maxStopCount 128 or requestTimeoutSeconds 5 passes, while 129
     * or 4 fails.
     */
    fun isValid(): Boolean =
        maxStopDistanceMeters.isFinite() &&
            maxStopDistanceMeters in 10.0..200.0 &&
            maxGeometryDeviationMeters.isFinite() &&
            maxGeometryDeviationMeters in 1.0..50.0 &&
            maxStopCount in 2..128 &&
            requestTimeoutSeconds in 5..120
}
