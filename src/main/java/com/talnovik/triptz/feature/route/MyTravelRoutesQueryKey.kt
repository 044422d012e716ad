package com.talnovik.triptz.feature.route

/**
 * Data-class equality lets the same page and size act as one cache key.
 */
data class MyTravelRoutesQueryKey(
    val page: Int,
    val pageSize: Int,
)
