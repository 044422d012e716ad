/*
 * Retrofit suspend endpoints for reading app legal documents and consent status, and for
 * submitting consent. Each GET sends the same platform, versionCode and versionName queries. The
 * required-consents call returns a list of document details, while getOpenDocument fetches a
 * single document named by its key path segment.
 */
package com.talnovik.triptz.feature.appdocuments

import com.talnovik.triptz.core.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AppDocumentApi {
    @GET("api/open/app-documents/required-consents")
    suspend fun getRequiredConsents(
        @Query("platform") platform: String,
        @Query("versionCode") versionCode: Int,
        @Query("versionName") versionName: String,
    ): ApiResponse<List<OpenAppDocumentDetail>>

    @GET("api/open/app-documents/{key}")
    suspend fun getOpenDocument(
        @Path("key") key: String,
        @Query("platform") platform: String,
        @Query("versionCode") versionCode: Int,
        @Query("versionName") versionName: String,
    ): ApiResponse<OpenAppDocumentDetail>

    @GET("api/me/legal-consents/status")
    suspend fun getConsentStatus(
        @Query("platform") platform: String,
        @Query("versionCode") versionCode: Int,
        @Query("versionName") versionName: String,
    ): ApiResponse<LegalConsentStatus>

    /**
     * Consent is posted as an AcceptLegalConsentsRequest body, and the reply is ApiResponse<Unit>,
     * so nothing comes back beyond the response envelope.
     */
    @POST("api/me/legal-consents")
    suspend fun acceptConsents(
        @Body request: AcceptLegalConsentsRequest,
    ): ApiResponse<Unit>
}
