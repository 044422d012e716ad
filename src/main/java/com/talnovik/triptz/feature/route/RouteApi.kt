package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.network.ApiResponse
import com.talnovik.triptz.core.network.PagedResult
import com.talnovik.triptz.feature.home.OpenTravelRouteDetail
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

/**
 * The signed-in user's travel routes: own and favorite lists, likes, the editor and publishing.
 */
interface RouteApi {
    @GET("api/me/travel-routes")
    suspend fun getMyTravelRoutes(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<PagedResult<MyTravelRouteListItem>>

    @GET("api/me/favorite-travel-routes")
    suspend fun getMyFavoriteTravelRoutes(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<PagedResult<MyTravelRouteListItem>>

    /**
     * Like and favorite use PUT to set and DELETE to clear, as for CMS content.
     */
    @PUT("api/me/favorite-travel-routes/{id}")
    suspend fun setMyFavoriteTravelRoute(
        @Path("id") id: String
    ): ApiResponse<Unit>

    @DELETE("api/me/favorite-travel-routes/{id}")
    suspend fun deleteMyFavoriteTravelRoute(
        @Path("id") id: String
    ): ApiResponse<Unit>

    @PUT("api/me/like-travel-routes/{id}")
    suspend fun setMyLikeTravelRoute(
        @Path("id") id: String
    ): ApiResponse<Unit>

    @DELETE("api/me/like-travel-routes/{id}")
    suspend fun deleteMyLikeTravelRoute(
        @Path("id") id: String
    ): ApiResponse<Unit>

    /**
     * Returns the new draft's id as a plain string.
     */
    @POST("api/me/travel-routes/drafts")
    suspend fun createMyTravelRouteDraft(): ApiResponse<String>

    @GET("api/me/travel-routes/{id}/editor")
    suspend fun getMyTravelRouteEditor(
        @Path("id") id: String
    ): ApiResponse<TravelRouteEditor>

    @PUT("api/me/travel-routes/{id}/editor")
    suspend fun saveMyTravelRouteEditor(
        @Path("id") id: String,
        @Body request: SaveTravelRouteEditorRequest
    ): ApiResponse<Unit>

    /**
     * Read view of one of the user's routes, in the same shape as a public route detail.
     */
    @GET("api/me/travel-routes/{id}/view")
    suspend fun getMyTravelRouteDetail(
        @Path("id") id: String
    ): ApiResponse<OpenTravelRouteDetail>

    @POST("api/me/travel-routes/{id}/publish")
    suspend fun publishMyTravelRoute(
        @Path("id") id: String,
        @Body request: PublishMyTravelRouteRequest
    ): ApiResponse<Unit>

    @POST("api/me/travel-routes/{id}/unpublish")
    suspend fun unpublishMyTravelRoute(
        @Path("id") id: String
    ): ApiResponse<Unit>

    @DELETE("api/me/travel-routes/{id}")
    suspend fun deleteMyTravelRoute(
        @Path("id") id: String
    ): ApiResponse<Unit>

    /**
     * kind names what the image is for ("route" or "location") and goes as its own text part.
     */
    @Multipart
    @POST("api/me/travel-routes/{id}/cover-files")
    suspend fun uploadMyTravelRouteCoverFile(
        @Path("id") id: String,
        @Part("kind") kind: RequestBody,
        @Part file: MultipartBody.Part
    ): ApiResponse<TravelRouteCoverUploadResult>
}
