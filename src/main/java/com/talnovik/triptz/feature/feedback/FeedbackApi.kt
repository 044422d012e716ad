/*
 * Retrofit suspend endpoints for feedback: fetch the selectable type options, then submit a
 * request built from the form.
 */
package com.talnovik.triptz.feature.feedback

import com.talnovik.triptz.core.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface FeedbackApi {
    @GET("api/me/feedback/types")
    suspend fun getTypes(): ApiResponse<List<FeedbackTypeOption>>

    @POST("api/me/feedback")
    suspend fun submit(@Body request: SubmitFeedbackRequest): ApiResponse<SubmitFeedbackResult>
}
