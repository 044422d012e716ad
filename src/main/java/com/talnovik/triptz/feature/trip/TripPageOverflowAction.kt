/*
 * One overflow action with title, test tag and click callback; enabled defaults to true.
 */
package com.talnovik.triptz.feature.trip

data class TripPageOverflowAction(
    val title: String,
    val testTag: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
