/*
 * Holds a named destination point with its coordinate reference and optional region. toString
 * hides the name, coordinates and region, so only the reference is printed.
 */
package com.talnovik.triptz.core.map.external

import com.talnovik.triptz.core.map.RouteCoordinateReference

data class ExternalMapDestination(
    val name: String,
    val longitude: Double,
    val latitude: Double,
    val coordinateReference: RouteCoordinateReference,
    val regionName: String? = null,
) {
    override fun toString(): String =
        "ExternalMapDestination(name=<redacted>, coordinates=<redacted>, reference=$coordinateReference, region=<redacted>)"
}
