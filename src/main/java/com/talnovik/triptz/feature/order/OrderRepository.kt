/*
 * Fetches the user's orders through OrderApi, as a paged list or one detail by id, and unwraps
 * each response with requireData so callers get the payload itself.
 */
package com.talnovik.triptz.feature.order

import com.talnovik.triptz.core.network.PagedResult

class OrderRepository(
    private val api: OrderApi,
) {
    /**
     * With no arguments, this requests page 1 of the "all" segment, 20 items per page.
     */
    suspend fun getMyOrders(
        keyword: String? = null,
        segment: String = "all",
        page: Int = 1,
        pageSize: Int = 20,
    ): PagedResult<CustomerTradeOrderListItem> {
        return api.getMyOrders(keyword, segment, page, pageSize).requireData()
    }

    suspend fun getMyOrderDetail(id: String): CustomerTradeOrderDetail {
        return api.getMyOrderDetail(id).requireData()
    }
}
