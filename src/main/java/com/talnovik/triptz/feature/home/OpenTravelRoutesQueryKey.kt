package com.talnovik.triptz.feature.home

/**
 * Data-class equality over all four fields lets the same query and page act as one cache key.
 */
data class OpenTravelRoutesQueryKey(
    val keyword: String?,
    val regionCode: String?,
    val page: Int,
    val pageSize: Int
)
