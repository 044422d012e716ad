/*
 * Declares the Retrofit endpoints for the signed-in user's profile, push-device registrations and
 * profile image uploads, with each call suspending and returning its payload wrapped in
 * ApiResponse.
 */
package com.talnovik.triptz.feature.profile

import com.talnovik.triptz.core.network.ApiResponse
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part

interface ProfileApi {
    @GET("api/me/profile")
    suspend fun getMyProfile(): ApiResponse<MyProfileDetail>

    /**
     * Replies with ApiResponse<Unit>, so the caller gets no updated profile back and must call
     * getMyProfile again to see the changes.
     */
    @PUT("api/me/profile")
    suspend fun updateMyProfile(@Body request: UpdateMyProfileRequest): ApiResponse<Unit>

    @GET("api/me/push-devices")
    suspend fun getMyPushDevices(): ApiResponse<List<PushDeviceRegistration>>

    @PUT("api/me/push-devices")
    suspend fun upsertMyPushDevice(@Body request: UpsertPushDeviceRegistrationRequest): ApiResponse<PushDeviceRegistration>

    @Multipart
    @POST("api/me/profile/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): ApiResponse<MyProfileAvatarUploadResult>

    /**
     * The background image upload reuses the avatar result type.
     */
    @Multipart
    @POST("api/me/profile/background-image")
    suspend fun uploadBackgroundImage(@Part file: MultipartBody.Part): ApiResponse<MyProfileAvatarUploadResult>
}
