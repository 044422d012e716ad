package com.talnovik.triptz.feature.region

/**
 * A located city's trimmed code and name; equal pairs share one cache entry.
 */
data class OpenLocatedCityQueryKey(
    val cityCode: String,
    val cityName: String,
)
