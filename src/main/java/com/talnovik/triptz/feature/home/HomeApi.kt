/*
 * Declares the public home endpoints for Retrofit. Each call suspends and returns its payload
 * wrapped in ApiResponse, and list payloads are wrapped again in PagedResult. The content list
 * filters by keyword, region and category slug. The route list filters only by keyword and region,
 * so any route category filter has to be applied after loading.
 */
package com.talnovik.triptz.feature.home

import com.talnovik.triptz.core.network.ApiResponse
import com.talnovik.triptz.core.network.PagedResult
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Public home feeds and their detail pages; every path is under api/open, so no sign-in is needed.
 */
interface HomeApi {
    /**
     * Pages start at 1; null filters are left out of the query.
     */
    @GET("api/open/cms/contents")
    suspend fun getOpenCmsContents(
        @Query("keyword") keyword: String? = null,
        @Query("regionCode") regionCode: String? = null,
        @Query("categorySlug") categorySlug: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<PagedResult<OpenCmsContentListItem>>

    /**
     * Reads one content item by id; Retrofit sends the id as a single path segment.
     */
    @GET("api/open/cms/contents/{id}")
    suspend fun getOpenCmsContentDetail(
        @Path("id") id: String
    ): ApiResponse<OpenCmsContentDetail>

    /**
     * Pages the comments of one content item, with the same 1-based paging and default size of 20
     * as the feed lists.
     */
    @GET("api/open/cms/contents/{id}/comments")
    suspend fun getOpenCmsContentComments(
        @Path("id") id: String,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<PagedResult<OpenCmsCommentListItem>>

    /**
     * Pages public routes; there is no category parameter, so route categories are filtered on the
     * loaded items.
     */
    @GET("api/open/travel-routes")
    suspend fun getOpenTravelRoutes(
        @Query("keyword") keyword: String? = null,
        @Query("regionCode") regionCode: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<PagedResult<OpenTravelRouteListItem>>

    /**
     * Public routes are read by share slug, not by id.
     */
    @GET("api/open/travel-routes/{slug}")
    suspend fun getOpenTravelRouteDetail(
        @Path("slug") slug: String
    ): ApiResponse<OpenTravelRouteDetail>
}
