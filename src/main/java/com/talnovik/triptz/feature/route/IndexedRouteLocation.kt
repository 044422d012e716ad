package com.talnovik.triptz.feature.route

/**
 * A location with its position in the flat input list, which tells apart locations sharing an id.
 */
internal data class IndexedRouteLocation(
    val index: Int,
    val location: RouteLocationPreview,
)
