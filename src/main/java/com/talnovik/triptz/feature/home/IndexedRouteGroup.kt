package com.talnovik.triptz.feature.home

/**
 * A route group with its original position, so groups with equal sort keep their input order.
 */
internal data class IndexedRouteGroup(
    val group: OpenTravelRouteGroup,
    val index: Int,
)
