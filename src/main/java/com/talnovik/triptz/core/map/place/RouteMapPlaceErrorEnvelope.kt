/*
 * Serializable error payload pairing a numeric code and message with optional detail data.
 */
package com.talnovik.triptz.core.map.place

import kotlinx.serialization.Serializable

@Serializable
internal data class RouteMapPlaceErrorEnvelope(
    val code: Int,
    val message: String,
    val data: RouteMapPlaceErrorData?,
)
