/*
 * A point that stores longitude before latitude and tags it with its coordinate reference.
 */
package com.talnovik.triptz.ui.map

import com.talnovik.triptz.core.map.RouteCoordinateReference

data class RouteMapPoint(
    val longitude: Double,
    val latitude: Double,
    val coordinateReference: RouteCoordinateReference
)
