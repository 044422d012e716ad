/*
 * Wraps MessageApi calls for the message center summary, paged notifications and read marking,
 * passing each response through requireData or requireSuccess so callers get plain results.
 */
package com.talnovik.triptz.feature.message

import com.talnovik.triptz.core.network.PagedResult
import com.talnovik.triptz.core.network.requireSuccess

class MessageRepository(
    private val api: MessageApi
) {
    suspend fun getSummary(): MessageCenterSummary {
        return api.getSummary().requireData()
    }

    /**
     * Pages start at 1 by default, with 20 items per page.
     */
    suspend fun getNotifications(page: Int = 1, pageSize: Int = 20): PagedResult<MessageNotificationItem> {
        return api.getNotifications(page, pageSize).requireData()
    }

    suspend fun markNotificationRead(id: String) {
        api.markNotificationRead(id).requireSuccess()
    }

    suspend fun markAllNotificationsRead() {
        api.markAllNotificationsRead().requireSuccess()
    }
}
