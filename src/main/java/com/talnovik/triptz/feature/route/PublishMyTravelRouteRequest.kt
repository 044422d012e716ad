package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

/**
 * Serialized body for publishing a route with the chosen visibility.
 */
@Serializable
data class PublishMyTravelRouteRequest(
    val visibility: Int,
)
