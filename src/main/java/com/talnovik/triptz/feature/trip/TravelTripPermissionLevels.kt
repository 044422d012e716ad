/*
 * Defines trip permission levels as integer constants that rise from View (1) to Edit (2) to
 * Manage (3).
 */
package com.talnovik.triptz.feature.trip

object TravelTripPermissionLevels {
    const val View = 1
    const val Edit = 2
    const val Manage = 3
}
