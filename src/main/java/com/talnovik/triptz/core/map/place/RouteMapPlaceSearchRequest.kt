/*
 * Holds a serializable place-search request with paging defaults and gives a cleaned copy with the
 * query trimmed and blank language or version set to null.
 */
package com.talnovik.triptz.core.map.place

import kotlinx.serialization.Serializable

@Serializable
data class RouteMapPlaceSearchRequest(
    val requestId: String,
    val query: String,
    val page: Int = 1,
    val pageSize: Int = 20,
    val viewport: RouteMapPlaceViewport? = null,
    val language: String? = "zh-CN",
    val version: String? = null,
) {
    /**
     * A language of "  " becomes null, like an absent one; query is only trimmed, so it may end up
     * empty, and page, pageSize and viewport pass through unchanged.
     */
    fun normalized(): RouteMapPlaceSearchRequest {
        return copy(
            requestId = requestId,
            query = query.trim(),
            language = language?.trim()?.takeIf { it.isNotEmpty() },
            version = version?.trim()?.takeIf { it.isNotEmpty() },
        )
    }
}
