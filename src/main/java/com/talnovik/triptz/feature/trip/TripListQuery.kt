/*
 * Bundles trip-list parameters: an optional keyword, an optional status, and whether archived
 * trips are included.
 */
package com.talnovik.triptz.feature.trip

internal data class TripListQuery(
    val keyword: String?,
    val status: Int?,
    val includeArchived: Boolean,
)
