/*
 * Declares the Retrofit suspend endpoints for the safety feature. They list report reasons and
 * policy, upload evidence and file reports, read and change the blocked-user list, and handle
 * account deletion eligibility, SMS codes, requests and status. Every call returns its payload
 * wrapped in ApiResponse.
 */
package com.talnovik.triptz.feature.safety

import com.talnovik.triptz.core.network.ApiResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface SafetyApi {
    @GET("api/me/safety/report-reasons")
    suspend fun getReportReasons(): ApiResponse<List<SafetyReportReason>>

    @GET("api/me/safety/report-policy")
    suspend fun getReportPolicy(): ApiResponse<SafetyReportPolicy>

    /**
     * Sent as multipart form data: the file part keeps the name and headers built into its
     * MultipartBody.Part, and clientTraceId travels as its own separately named part.
     */
    @Multipart
    @POST("api/me/safety/report-evidence")
    suspend fun uploadReportEvidence(
        @Part file: MultipartBody.Part,
        @Part("clientTraceId") clientTraceId: RequestBody,
    ): ApiResponse<SafetyReportEvidenceUploadResult>

    @POST("api/me/safety/reports")
    suspend fun createReport(
        @Body request: CreateSafetyReportRequest,
    ): ApiResponse<SafetyReportCreated>

    @GET("api/me/safety/blocked-users")
    suspend fun getBlockedUsers(): ApiResponse<List<BlockedUser>>

    /**
     * Retrofit substitutes userId into the path and URL-encodes it by default.
     */
    @POST("api/me/safety/blocked-users/{userId}")
    suspend fun blockUser(
        @Path("userId") userId: String,
        @Body request: BlockUserRequest,
    ): ApiResponse<Unit>

    @DELETE("api/me/safety/blocked-users/{userId}")
    suspend fun unblockUser(
        @Path("userId") userId: String,
    ): ApiResponse<Unit>

    @GET("api/me/account-deletion/eligibility")
    suspend fun getDeletionEligibility(): ApiResponse<AccountDeletionEligibility>

    @POST("api/me/account-deletion/sms-codes")
    suspend fun sendDeletionSmsCode(): ApiResponse<Unit>

    @POST("api/me/account-deletion/requests")
    suspend fun createDeletionRequest(
        @Body request: CreateAccountDeletionRequest,
    ): ApiResponse<AccountDeletionRequestResult>

    /**
     * Unlike the other calls it sits under api/open rather than api/me, and it sends its query in
     * a POST body.
     */
    @POST("api/open/account-deletion/requests/status")
    suspend fun getDeletionRequestStatus(
        @Body request: QueryAccountDeletionStatusRequest,
    ): ApiResponse<AccountDeletionRequestResult>
}
