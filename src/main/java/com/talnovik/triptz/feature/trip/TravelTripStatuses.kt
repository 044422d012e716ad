/*
 * Trip state codes 1 to 3, whose values overlap the settlement codes, so the two sets cannot stand
 * in for each other.
 */
package com.talnovik.triptz.feature.trip

object TravelTripStatuses {
    const val Planning = 1
    const val InProgress = 2
    const val Completed = 3
}
