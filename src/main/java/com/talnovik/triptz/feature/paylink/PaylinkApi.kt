/*
 * Declares the Retrofit endpoints of the open paylink service: listing providers for a terminal,
 * and reading, syncing, fetching the launch payload of and recovering a single order by its
 * number. Every call suspends and wraps its reply in ApiResponse.
 */
package com.talnovik.triptz.feature.paylink

import com.talnovik.triptz.core.network.ApiResponse
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PaylinkApi {
    @GET("api/open/paylink/providers")
    suspend fun getProviders(
        @Query("terminal") terminal: String,
    ): ApiResponse<List<OpenPaylinkProviderOption>>

    @GET("api/open/paylink/orders/{orderNo}")
    suspend fun getOrder(
        @Path("orderNo") orderNo: String,
    ): ApiResponse<OpenPaylinkOrderDetail>

    /**
     * Asks the server to sync the order with its provider and returns the order as it then stands.
     */
    @POST("api/open/paylink/orders/{orderNo}/sync")
    suspend fun syncOrder(
        @Path("orderNo") orderNo: String,
    ): ApiResponse<OpenPaylinkOrderDetail>

    /**
     * Its OpenPaylinkOrderPayload reply is the type that launchFromCashier extends.
     */
    @GET("api/open/paylink/orders/{orderNo}/payload")
    suspend fun getPayload(
        @Path("orderNo") orderNo: String,
    ): ApiResponse<OpenPaylinkOrderPayload>

    /**
     * Its OpenPaylinkOrderRecovery reply is turned into a session by toOrderPaymentSessionPreview.
     */
    @GET("api/open/paylink/orders/{orderNo}/recovery")
    suspend fun getRecovery(
        @Path("orderNo") orderNo: String,
    ): ApiResponse<OpenPaylinkOrderRecovery>
}
