package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * A route loaded by travelRouteId before it is attached; groups and locations may be absent.
 */
@Serializable
data class TravelTripRouteReferenceCandidate(
    val travelRouteId: String,
    val routeName: String,
    val groups: List<TravelTripRouteReferenceCandidateGroup> = emptyList(),
    val locations: List<TravelTripRouteReferenceCandidateLocation> = emptyList(),
)
