/*
 * Every place operation fails at once with one fixed error code and message, so callers get the
 * same exception from search, nearby and reverse.
 */
package com.talnovik.triptz.core.map.place

/**
 * The defaults give NotConfigured, and a caller may pass another code and message.
 */
class NotConfiguredRouteMapPlaceService(
    private val code: RouteMapPlaceErrorCode = RouteMapPlaceErrorCode.NotConfigured,
    private val message: String = "地点搜索服务暂不可用",
) : RouteMapPlaceService {
    override suspend fun search(
        request: RouteMapPlaceSearchRequest,
    ): RouteMapPlaceSearchResponse = fail()

    override suspend fun nearby(
        request: RouteMapPlaceNearbyRequest,
    ): RouteMapPlaceNearbyResponse = fail()

    override suspend fun reverse(
        request: RouteMapPlaceReverseRequest,
    ): RouteMapPlaceReverseResponse = fail()

    /**
     * Because it returns Nothing, each override can use fail() as its typed result.
     */
    private fun fail(): Nothing {
        throw RouteMapPlaceException(code, message)
    }
}
