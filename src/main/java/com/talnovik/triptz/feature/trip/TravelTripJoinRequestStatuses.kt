/*
 * Integer codes for the numeric status of trip join requests.
 */
package com.talnovik.triptz.feature.trip

object TravelTripJoinRequestStatuses {
    const val Cancelled = 4
    const val Pending = 1
    const val Approved = 2
    const val Rejected = 3
}
