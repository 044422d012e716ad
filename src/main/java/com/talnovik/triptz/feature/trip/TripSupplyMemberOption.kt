/*
 * A trip member offered as a supply assignee, by user ID.
 */
package com.talnovik.triptz.feature.trip

internal data class TripSupplyMemberOption(
    val userId: String,
    val displayName: String
)
