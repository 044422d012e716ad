/*
 * Holds one serializable page of place search results tied to a requestId; a payload missing the
 * other fields decodes as an empty first page of 20.
 */
package com.talnovik.triptz.core.map.place

import kotlinx.serialization.Serializable

@Serializable
data class RouteMapPlaceSearchResponse(
    val requestId: String,
    val items: List<RouteMapPlaceResult> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 20,
    val hasMore: Boolean = false
)
