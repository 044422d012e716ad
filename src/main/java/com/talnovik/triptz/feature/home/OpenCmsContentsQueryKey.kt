/*
 * Bundles search text, region, category and paging into one key compared by value.
 */
package com.talnovik.triptz.feature.home

data class OpenCmsContentsQueryKey(
    val keyword: String?,
    val regionCode: String?,
    val categorySlug: String?,
    val page: Int,
    val pageSize: Int
)
