/*
 * Serializable request for the place at a longitude/latitude point; language defaults to zh-CN.
 */
package com.talnovik.triptz.core.map.place

import kotlinx.serialization.Serializable

@Serializable
data class RouteMapPlaceReverseRequest(
    val requestId: String,
    val longitude: Double,
    val latitude: Double,
    val language: String? = "zh-CN",
    val version: String? = null,
)
