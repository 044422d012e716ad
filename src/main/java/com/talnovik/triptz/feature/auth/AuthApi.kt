/*
 * Retrofit endpoints for two-step SMS login: request a code, then submit it with consents.
 */
package com.talnovik.triptz.feature.auth

import com.talnovik.triptz.core.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.POST

/** App authentication API. */
interface AuthApi {
    @POST("api/app-auth/sms-codes")
    suspend fun sendSmsCode(@Body request: SendAppLoginSmsCodeRequest): ApiResponse<Unit>

    /**
     * Returns LoginResult inside the shared ApiResponse envelope.
     */
    @POST("api/app-auth/login")
    suspend fun login(@Body request: AppSmsLoginRequest): ApiResponse<LoginResult>
}
