/*
 * A titled map marker at a point, with an optional subtitle and unselected by default.
 */
package com.talnovik.triptz.ui.map

data class RouteMapMarker(
    val id: String,
    val point: RouteMapPoint,
    val title: String,
    val subtitle: String? = null,
    val selected: Boolean = false
)
