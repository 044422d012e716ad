package com.talnovik.triptz.feature.message

import kotlinx.serialization.Serializable

@Serializable
data class MessageNotificationItem(
    val id: String,
    val title: String,
    val content: String,
    val relatedType: String? = null,
    val relatedId: String? = null,
    val channel: Int = 1,
    val status: Int = 1,
    val createdAt: String,
    val readAtUtc: String? = null,
) {
    val isUnread: Boolean get() = status == 1 || status == 2
}
