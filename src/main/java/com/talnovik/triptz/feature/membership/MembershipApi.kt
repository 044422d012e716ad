/*
 * Retrofit endpoints that list open plans, read the current user's membership and post a purchase
 * request; each call suspends and wraps its payload in ApiResponse.
 */
package com.talnovik.triptz.feature.membership

import com.talnovik.triptz.core.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface MembershipApi {
    @GET("api/open/memberships/plans")
    suspend fun getOpenPlans(): ApiResponse<List<MembershipPlanListItem>>

    @GET("api/me/membership")
    suspend fun getCurrentMembership(): ApiResponse<UserMembershipSummary>

    @POST("api/me/membership/purchase")
    suspend fun createMembershipPurchase(
        @Body request: CreateMembershipPurchaseRequest,
    ): ApiResponse<MembershipPurchaseResult>
}
