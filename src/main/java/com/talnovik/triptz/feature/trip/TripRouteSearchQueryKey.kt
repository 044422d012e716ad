/*
 * Keys a route search by trip, with an optional keyword and an optional scope.
 */
package com.talnovik.triptz.feature.trip

internal data class TripRouteSearchQueryKey(
    val tripId: String,
    val keyword: String?,
    val sourceScope: String?,
)
