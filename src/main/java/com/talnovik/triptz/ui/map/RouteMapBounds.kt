/*
 * Holds a map area's west, south, east and north edges, plus an antimeridian flag.
 */
package com.talnovik.triptz.ui.map

data class RouteMapBounds(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
    val crossesAntimeridian: Boolean
)
