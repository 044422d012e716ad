/*
 * Integer member status codes, numbered 1 to 4, from Pending to Removed.
 */
package com.talnovik.triptz.feature.trip

object TravelTripMemberStatuses {
	const val Pending: Int = 1
	const val Active: Int = 2
	const val Rejected: Int = 3
	const val Removed: Int = 4
}
