package com.talnovik.triptz.feature.route

/**
 * One day of a route card: label and time are display text, locations the day's location tree.
 * Days are ordered by sort, then input order.
 */
data class RouteDayPreview(
    val id: String,
    val label: String,
    val time: String,
    val locations: List<RouteLocationPreview> = emptyList(),
    val sort: Int = 0,
)
