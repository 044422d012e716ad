package com.talnovik.triptz.feature.route

/**
 * An item with its start minute (null when unparseable), sort and input index, for stable ordering.
 */
internal data class IndexedRouteLocationTime<T>(
    val item: T,
    val minute: Int?,
    val sort: Int,
    val index: Int,
)
