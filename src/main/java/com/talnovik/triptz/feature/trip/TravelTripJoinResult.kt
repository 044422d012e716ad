/*
 * Serializable join response pairing the trip id with an integer status code.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripJoinResult(
	val tripId: String,
	val status: Int,
)
