/*
 * Retrofit suspend calls for orders under api/me/orders: a paged, filterable list and a single
 * order's detail.
 */
package com.talnovik.triptz.feature.order

import com.talnovik.triptz.core.network.ApiResponse
import com.talnovik.triptz.core.network.PagedResult
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface OrderApi {
    /**
     * A null keyword is dropped from the query; the defaults fetch page 1, 20 items, in segment
     * all.
     */
    @GET("api/me/orders")
    suspend fun getMyOrders(
        @Query("keyword") keyword: String? = null,
        @Query("segment") segment: String = "all",
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<PagedResult<CustomerTradeOrderListItem>>

    @GET("api/me/orders/{id}")
    suspend fun getMyOrderDetail(
        @Path("id") id: String,
    ): ApiResponse<CustomerTradeOrderDetail>
}
