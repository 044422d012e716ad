/*
 * Serializable reply with the places found for a requestId, plus paging fields defaulting to one
 * page.
 */
package com.talnovik.triptz.core.map.place

import kotlinx.serialization.Serializable

@Serializable
data class RouteMapPlaceReverseResponse(
    val requestId: String,
    val items: List<RouteMapPlaceResult> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 1,
    val hasMore: Boolean = false,
) {
    /**
     * Null unless items holds exactly one place, so an empty list or two or more places both give
     * null.
     */
    val result: RouteMapPlaceResult?
        get() = items.singleOrNull()
}
