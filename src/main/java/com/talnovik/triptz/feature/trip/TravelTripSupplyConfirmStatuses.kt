/*
 * Integer constants for two confirmation states: 1 for pending, 2 for confirmed.
 */
package com.talnovik.triptz.feature.trip

object TravelTripSupplyConfirmStatuses {
    const val Pending = 1
    const val Confirmed = 2
}
