/*
 * Integer codes 1 to 4 naming the ways a trip bill is split.
 */
package com.talnovik.triptz.feature.trip

object TravelTripBillSplitModes {
    const val Average: Int = 1
    const val Ratio: Int = 2
    const val Headcount: Int = 3
    const val Manual: Int = 4
}
