/*
 * Keys a guide search by trip id and keyword; a null keyword is its own key.
 */
package com.talnovik.triptz.feature.trip

internal data class TripGuideSearchQueryKey(
    val tripId: String,
    val keyword: String?
)
