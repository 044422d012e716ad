package com.talnovik.triptz.core.map.place

import kotlinx.serialization.Serializable

/** Nearby place response envelope. */
@Serializable
data class RouteMapPlaceNearbyResponse(
    val requestId: String,
    val items: List<RouteMapPlaceResult> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 20,
    val hasMore: Boolean = false,
)
