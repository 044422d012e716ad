/*
 * Retrofit endpoints for place search, nearby lookup and reverse lookup. Each posts its request as
 * the body and wraps an ApiResponse envelope in an HTTP Response.
 */
package com.talnovik.triptz.core.map.place

import com.talnovik.triptz.core.network.ApiResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface RouteMapPlaceApi {
    /**
     * The paths are relative, so they resolve against the Retrofit base URL. Response lets callers
     * see non-success statuses without an exception.
     */
    @POST("api/me/route-map/places/search")
    suspend fun search(
        @Body request: RouteMapPlaceSearchRequest,
    ): Response<ApiResponse<RouteMapPlaceSearchResponse>>

    @POST("api/me/route-map/places/nearby")
    suspend fun nearby(
        @Body request: RouteMapPlaceNearbyRequest,
    ): Response<ApiResponse<RouteMapPlaceNearbyResponse>>

    @POST("api/me/route-map/places/reverse")
    suspend fun reverse(
        @Body request: RouteMapPlaceReverseRequest,
    ): Response<ApiResponse<RouteMapPlaceReverseResponse>>
}
