/*
 * Settlement states as plain Int constants 1 to 3 rather than an enum.
 */
package com.talnovik.triptz.feature.trip

object TravelTripSettlementStatuses {
    const val Draft = 1
    const val Confirming = 2
    const val Completed = 3
}
