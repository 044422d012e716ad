/*
 * Integer role codes for trip members, numbered 1 to 3.
 */
package com.talnovik.triptz.feature.trip

object TravelTripMemberRoles {
	const val Creator: Int = 1
	const val Admin: Int = 2
	const val Member: Int = 3
}
