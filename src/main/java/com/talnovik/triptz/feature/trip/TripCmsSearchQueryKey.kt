/*
 * Bundles a trip id with an optional keyword and source scope; data-class equality compares all
 * three.
 */
package com.talnovik.triptz.feature.trip

internal data class TripCmsSearchQueryKey(
    val tripId: String,
    val keyword: String?,
    val sourceScope: String?,
)
