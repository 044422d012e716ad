package com.talnovik.triptz.feature.route

/**
 * A day with its original position, so days with equal sort keep their input order.
 */
internal data class IndexedRouteDay(
    val day: RouteDayPreview,
    val index: Int,
)
