/*
 * Retrofit endpoint that fetches the Android runtime configuration, sending platform and app
 * version as query parameters and returning it wrapped in ApiResponse.
 */
package com.talnovik.triptz.feature.config

import com.talnovik.triptz.core.network.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface AppRuntimeConfigApi {
    @GET("api/open/app-runtime-config/android")
    suspend fun getAndroidConfig(
        @Query("platform") platform: String,
        @Query("versionCode") versionCode: Int,
        @Query("versionName") versionName: String,
    ): ApiResponse<AppRuntimeConfig>
}
