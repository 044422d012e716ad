/*
 * Holds the parameters of a paged nearby-place search around a longitude/latitude point.
 */
package com.talnovik.triptz.core.map.place

import kotlinx.serialization.Serializable

/**
 * Arguments left out default to a 5000-metre radius, page 1, 20 results per page and "zh-CN".
 */
@Serializable
data class RouteMapPlaceNearbyRequest(
    val requestId: String,
    val longitude: Double,
    val latitude: Double,
    val radiusMeters: Int = 5000,
    val page: Int = 1,
    val pageSize: Int = 20,
    val language: String? = "zh-CN",
    val version: String? = null,
)
