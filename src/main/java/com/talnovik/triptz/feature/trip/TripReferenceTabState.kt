/*
 * Describes one reference-type tab by its type, item count and test tag.
 */
package com.talnovik.triptz.feature.trip

internal data class TripReferenceTabState(
    val type: TripReferenceType,
    val count: Int,
    val testTag: String,
)
