/*
 * Holds one serializable place-search result and converts it to a RouteCoordinate only when its
 * reference string and coordinates pass the checks below.
 */
package com.talnovik.triptz.core.map.place

import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateReference
import kotlinx.serialization.Serializable

@Serializable
data class RouteMapPlaceResult(
    val resultId: String,
    val coordinateReference: String,
    val name: String,
    val address: String? = null,
    val longitude: Double,
    val latitude: Double,
    val providerSource: String,
    val adminCode: String,
    val providerPoiId: String? = null,
    val adminName: String? = null,
    val cityCode: String? = null,
    val cityName: String? = null,
) {
    /**
     * Returns a copy with both coordinates passed through quantizeSevenDecimals, leaving every
     * other field unchanged.
     */
    fun quantized(): RouteMapPlaceResult =
        copy(
            longitude = longitude.quantizeSevenDecimals(),
            latitude = latitude.quantizeSevenDecimals(),
        )

    // Only WGS84 points inside the Web Mercator latitude band are usable.
    fun toRouteCoordinate(): RouteCoordinate? {
        // Exact string comparison with the Wgs84 wire value, so any other reference string yields
        // null.
        if (coordinateReference != RouteCoordinateReference.Wgs84.wireValue) return null
        // Bounds are inclusive: 180.0 and -180.0 pass, while 180.0000001 returns null.
        if (!longitude.isFinite() || longitude !in -180.0..180.0) return null
        // Example: latitude 85.06 falls outside this inclusive band and returns null even when
        // longitude passed.
        if (!latitude.isFinite() || latitude !in -85.051129..85.051129) return null
        return RouteCoordinate(
            longitude,
            latitude,
            RouteCoordinateReference.Wgs84,
        )
    }
}
