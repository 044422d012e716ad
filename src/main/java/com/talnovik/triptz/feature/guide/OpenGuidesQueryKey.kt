package com.talnovik.triptz.feature.guide

/**
 * Cache key for the open guide list; holds every argument of the list request.
 */
internal data class OpenGuidesQueryKey(
    val keyword: String?,
    val regionCode: String?,
    val tagCode: String?,
    val minHourlyRate: Double?,
    val maxHourlyRate: Double?,
    val page: Int,
    val pageSize: Int,
)
