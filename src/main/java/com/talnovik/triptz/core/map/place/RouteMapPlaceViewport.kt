package com.talnovik.triptz.core.map.place

import kotlinx.serialization.Serializable

@Serializable
data class RouteMapPlaceViewport(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
    val crossesAntimeridian: Boolean = false,
    val zoom: Double? = null,
) {
    /**
     * Valid only if all edges are finite and in range, south is strictly below north, and the
     * west/east order matches crossesAntimeridian.
     */
    val isValid: Boolean
        get() {
            val rawValues = listOf(west, east, south, north)
            if (rawValues.any { !it.isFinite() }) return false
            if (west !in -180.0..180.0 || east !in -180.0..180.0) return false
            // Latitude bounds of the Web Mercator projection
            if (south !in -85.051_129..85.051_129 || north !in -85.051_129..85.051_129) return false
            if (south >= north) return false
            // Crossing means west exceeds east, e.g. west 170, east -170; otherwise west must be
            // below east.
            if (crossesAntimeridian) {
                if (west <= east) return false
            } else if (west >= east) {
                return false
            }
            // A null zoom passes; a set zoom must be finite and within 0 to 24.
            return zoom == null || (zoom.isFinite() && zoom in 0.0..24.0)
        }
}
