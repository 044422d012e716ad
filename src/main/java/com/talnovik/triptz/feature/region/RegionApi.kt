/*
 * Retrofit declarations for region lookups, each a suspending call that returns an ApiResponse
 * wrapping a list of OpenAdministrativeRegionOption. The endpoints come in pairs, one under
 * api/open and one under api, with the same query parameters.
 */
package com.talnovik.triptz.feature.region

import com.talnovik.triptz.core.network.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface RegionApi {
    @GET("api/open/app-popular-regions")
    suspend fun getOpenPopularRegions(): ApiResponse<List<OpenAdministrativeRegionOption>>

    @GET("api/open/regions/discovery-options")
    suspend fun getOpenRegionDiscoveryOptions(
        @Query("keyword") keyword: String,
        @Query("limit") limit: Int = 30
    ): ApiResponse<List<OpenAdministrativeRegionOption>>

    /**
     * Retrofit leaves null query values out of the URL, so calling this with no arguments sends no
     * filters.
     */
    @GET("api/open/regions/options")
    suspend fun getOpenRegionOptions(
        @Query("parentCode") parentCode: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("level") level: Int? = null
    ): ApiResponse<List<OpenAdministrativeRegionOption>>

    @GET("api/regions/discovery-options")
    suspend fun getRegionDiscoveryOptions(
        @Query("keyword") keyword: String,
        @Query("limit") limit: Int = 30
    ): ApiResponse<List<OpenAdministrativeRegionOption>>

    @GET("api/regions/options")
    suspend fun getRegionOptions(
        @Query("parentCode") parentCode: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("level") level: Int? = null
    ): ApiResponse<List<OpenAdministrativeRegionOption>>
}
