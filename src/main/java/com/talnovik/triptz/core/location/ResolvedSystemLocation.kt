/*
 * Pairs a system location with whether it is recent enough for the route map.
 */
package com.talnovik.triptz.core.location

import android.location.Location

internal data class ResolvedSystemLocation(
    val location: Location,
    val isFreshForRouteMap: Boolean,
)
