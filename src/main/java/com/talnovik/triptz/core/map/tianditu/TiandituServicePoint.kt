/*
 * Longitude and latitude tagged with their coordinate reference; toString hides the numbers and
 * shows only the reference.
 */
package com.talnovik.triptz.core.map.tianditu

import com.talnovik.triptz.core.map.RouteCoordinateReference

data class TiandituServicePoint(
    val longitude: Double,
    val latitude: Double,
    val coordinateReference: RouteCoordinateReference,
) {
    override fun toString(): String =
        "TiandituServicePoint(reference=$coordinateReference, coordinates=redacted)"
}
