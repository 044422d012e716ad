/*
 * A serializable error payload that pairs an optional request id with an error code string.
 */
package com.talnovik.triptz.core.map.place

import kotlinx.serialization.Serializable

@Serializable
internal data class RouteMapPlaceErrorData(
    val requestId: String?,
    val errorCode: String,
)
