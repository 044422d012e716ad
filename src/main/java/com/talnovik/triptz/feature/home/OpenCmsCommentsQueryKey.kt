/*
 * Keys one page of comments by id, page number and page size; data-class equality makes keys with
 * equal fields match.
 */
package com.talnovik.triptz.feature.home

data class OpenCmsCommentsQueryKey(
    val id: String,
    val page: Int,
    val pageSize: Int,
)
