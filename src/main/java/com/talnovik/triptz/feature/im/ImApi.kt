/*
 * Declares the Retrofit suspend endpoints for the signed-in user's instant messaging. They list
 * conversations, page through messages, send text and image messages, mark messages read, upload
 * images, and fetch image policy and bootstrap settings. Every call returns its payload inside
 * ApiResponse, and paged lists come back as PagedResult.
 */
package com.talnovik.triptz.feature.im

import com.talnovik.triptz.core.network.ApiResponse
import com.talnovik.triptz.core.network.PagedResult
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ImApi {
    /**
     * A null keyword is left out of the query string, so the server gets no search filter.
     */
    @GET("api/me/im/conversations")
    suspend fun getMyImConversations(
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<PagedResult<ImConversationListItem>>

    /**
     * Supports both page numbers and a cursor: the two before parameters are only sent when they
     * are non-null.
     */
    @GET("api/me/im/conversations/{id}/messages")
    suspend fun getMyImMessages(
        @Path("id") id: String,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("beforeSentAtUtc") beforeSentAtUtc: String? = null,
        @Query("beforeMessageId") beforeMessageId: String? = null
    ): ApiResponse<PagedResult<ImMessageListItem>>

    @POST("api/me/im/conversations/{id}/messages")
    suspend fun sendMyImMessage(
        @Path("id") id: String,
        @Body request: SendMyImMessageRequest
    ): ApiResponse<ImMessageListItem>

    @POST("api/me/im/conversations/{id}/image-messages")
    suspend fun sendMyImImageMessage(
        @Path("id") id: String,
        @Body request: SendMyImImageMessageRequest
    ): ApiResponse<ImMessageListItem>

    /**
     * Marks the whole conversation as read, while the next call marks it read only up to the given
     * messageId.
     */
    @POST("api/me/im/conversations/{id}/read")
    suspend fun markMyImConversationRead(
        @Path("id") id: String
    ): ApiResponse<Unit?>

    @POST("api/me/im/conversations/{id}/read/{messageId}")
    suspend fun markMyImConversationReadThrough(
        @Path("id") id: String,
        @Path("messageId") messageId: String
    ): ApiResponse<Unit?>

    /**
     * Sends clientMessageId as a named form part, while the file part carries the name and
     * filename that were set on its own MultipartBody.Part.
     */
    @Multipart
    @POST("api/me/im/image-uploads")
    suspend fun uploadImage(
        @Part("clientMessageId") clientMessageId: RequestBody,
        @Part file: MultipartBody.Part
    ): ApiResponse<ImImageUploadResult>

    @GET("api/me/im/image-policy")
    suspend fun getImagePolicy(): ApiResponse<ImImagePolicy>

    @GET("api/me/im/bootstrap")
    suspend fun getBootstrap(): ApiResponse<ImBootstrap>
}
