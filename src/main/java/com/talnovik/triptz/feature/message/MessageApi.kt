/*
 * Retrofit endpoints of the message center: an unread summary, paged notifications, and marking
 * one notification or all notifications as read, each answer wrapped in ApiResponse.
 */
package com.talnovik.triptz.feature.message

import com.talnovik.triptz.core.network.ApiResponse
import com.talnovik.triptz.core.network.PagedResult
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Message center: unread summary and the signed-in user's system notifications. */
interface MessageApi {
    @GET("api/me/message-center/summary")
    suspend fun getSummary(): ApiResponse<MessageCenterSummary>

    /**
     * Defaults to the first page of 20 items; the screen's repository call passes a page size of
     * 50.
     */
    @GET("api/me/notifications")
    suspend fun getNotifications(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<PagedResult<MessageNotificationItem>>

    @POST("api/me/notifications/{id}/read")
    suspend fun markNotificationRead(
        @Path("id") id: String
    ): ApiResponse<Unit>

    @POST("api/me/notifications/read-all")
    suspend fun markAllNotificationsRead(): ApiResponse<Unit>
}
