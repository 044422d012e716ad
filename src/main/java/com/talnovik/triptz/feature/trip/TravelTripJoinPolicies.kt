/*
 * Integer codes for joining a trip: direct, or approval required first.
 */
package com.talnovik.triptz.feature.trip

public object TravelTripJoinPolicies {
    public const val Direct: Int = 1
    public const val ApprovalRequired: Int = 2
}
