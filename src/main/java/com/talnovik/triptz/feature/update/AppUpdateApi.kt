/*
 * Declares a suspending Retrofit GET whose four query parameters describe the installed build, and
 * returns the server's check result wrapped in ApiResponse<AppUpdateCheckResult>.
 */
package com.talnovik.triptz.feature.update

import com.talnovik.triptz.core.network.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

/** App update check, keyed by platform, build version and package name. */
interface AppUpdateApi {
    @GET("api/open/app-updates/check")
    suspend fun checkUpdate(
        @Query("platform") platform: String,
        @Query("versionCode") versionCode: Int,
        @Query("versionName") versionName: String,
        @Query("packageName") packageName: String,
    ): ApiResponse<AppUpdateCheckResult>
}
