/*
 * Serializable value record; colorHex defaults to null, so input may omit it.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripRouteReferenceCandidateGroup(
    val id: String,
    val name: String,
    val sort: Int,
    val colorHex: String? = null
)
