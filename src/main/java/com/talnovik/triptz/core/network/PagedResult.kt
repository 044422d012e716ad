/*
 * Holds one page of items plus total and paging position; fields absent from JSON get defaults.
 */
package com.talnovik.triptz.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PagedResult<T>(
    val items: List<T> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 20,
)
