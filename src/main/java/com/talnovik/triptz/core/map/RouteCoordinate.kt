/*
 * Holds one point's longitude and latitude, tagged with the reference they are expressed in.
 */
package com.talnovik.triptz.core.map

data class RouteCoordinate(
    val longitude: Double,
    val latitude: Double,
    val reference: RouteCoordinateReference,
)
