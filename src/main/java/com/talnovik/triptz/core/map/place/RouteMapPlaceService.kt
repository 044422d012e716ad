/*
 * Declares three suspending place lookups (search, nearby and reverse), each taking its own
 * request type and returning a matching response.
 */
package com.talnovik.triptz.core.map.place

interface RouteMapPlaceService {
    suspend fun search(request: RouteMapPlaceSearchRequest): RouteMapPlaceSearchResponse
    suspend fun nearby(request: RouteMapPlaceNearbyRequest): RouteMapPlaceNearbyResponse
    suspend fun reverse(request: RouteMapPlaceReverseRequest): RouteMapPlaceReverseResponse
}
