/*
 * Declares the Retrofit endpoints for CMS content: a public category tree and topic search, plus
 * the signed-in user's own, favorite and liked content and comments. Each call is a suspend
 * function whose payload comes inside ApiResponse, and list calls page through PagedResult.
 * Editing is split into loading an editor DTO, uploading images one at a time, and a create or
 * update call that share one request type.
 */
package com.talnovik.triptz.feature.content

import com.talnovik.triptz.core.network.ApiResponse
import com.talnovik.triptz.core.network.PagedResult
import com.talnovik.triptz.feature.home.OpenCmsContentDetail
import com.talnovik.triptz.feature.home.OpenCmsContentListItem
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ContentApi {
    /**
     * Returns the whole category list in one response, with no paging or filter parameters.
     */
    @GET("api/open/cms/categories/tree")
    suspend fun getOpenCmsCategoryTree(): ApiResponse<List<OpenCmsCategoryNode>>

    /**
     * Retrofit leaves null query values out of the URL, so keyword and isHot filter only when
     * given; paging defaults to page 1 of 20 items.
     */
    @GET("api/open/cms/topics")
    suspend fun getOpenCmsTopics(
        @Query("keyword") keyword: String? = null,
        @Query("isHot") isHot: Boolean? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<PagedResult<OpenCmsTopicListItem>>

    @GET("api/me/cms-contents")
    suspend fun getMyCmsContents(
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<PagedResult<OpenCmsContentListItem>>

    @GET("api/me/favorite-cms-contents")
    suspend fun getMyFavoriteCmsContents(
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<PagedResult<OpenCmsContentListItem>>

    /**
     * View and editor load by the same id: view returns the detail type shared with home, and
     * editor returns its own DTO.
     */
    @GET("api/me/cms-contents/{id}/view")
    suspend fun getMyCmsContentDetail(
        @Path("id") id: String
    ): ApiResponse<OpenCmsContentDetail>

    @GET("api/me/cms-contents/{id}/editor")
    suspend fun getMyCmsContentEditor(
        @Path("id") id: String
    ): ApiResponse<MyCmsContentEditorDto>

    /**
     * The file part carries its own form name inside MultipartBody.Part, because Retrofit forbids
     * a name on that annotation; remark goes as a separate text part.
     */
    @Multipart
    @POST("api/me/cms-contents/assets/upload")
    suspend fun uploadMyCmsContentImage(
        @Part file: MultipartBody.Part,
        @Part("remark") remark: RequestBody
    ): ApiResponse<CmsContentAssetUploadResult>

    /**
     * Create yields a String payload, while update sends the same request type and yields no data.
     */
    @POST("api/me/cms-contents")
    suspend fun createMyCmsContent(
        @Body request: CreateMyCmsContentRequest
    ): ApiResponse<String>

    @PUT("api/me/cms-contents/{id}/editor")
    suspend fun updateMyCmsContent(
        @Path("id") id: String,
        @Body request: CreateMyCmsContentRequest
    ): ApiResponse<Unit>

    @POST("api/me/cms-contents/{id}/comments")
    suspend fun createMyCmsContentComment(
        @Path("id") id: String,
        @Body request: CreateCmsContentCommentRequest
    ): ApiResponse<CreateCmsContentCommentResult>

    /**
     * Like and favorite are set with PUT and cleared with DELETE on one path, so the verb picks
     * the state and no flag is sent.
     */
    @PUT("api/me/like-cms-contents/{id}")
    suspend fun setMyLikeCmsContent(
        @Path("id") id: String
    ): ApiResponse<Unit>

    @DELETE("api/me/like-cms-contents/{id}")
    suspend fun deleteMyLikeCmsContent(
        @Path("id") id: String
    ): ApiResponse<Unit>

    @PUT("api/me/favorite-cms-contents/{id}")
    suspend fun setMyFavoriteCmsContent(
        @Path("id") id: String
    ): ApiResponse<Unit>

    @DELETE("api/me/favorite-cms-contents/{id}")
    suspend fun deleteMyFavoriteCmsContent(
        @Path("id") id: String
    ): ApiResponse<Unit>
}
