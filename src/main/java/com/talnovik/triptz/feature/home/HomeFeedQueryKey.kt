package com.talnovik.triptz.feature.home

/**
 * The query a feed's loaded pages belong to; the page itself is not part of it, so paging keeps the
 * key while a new keyword, region or category changes it.
 */
internal data class HomeFeedQueryKey(
    val keyword: String?,
    val regionCode: String?,
    val categorySlug: String?,
)
