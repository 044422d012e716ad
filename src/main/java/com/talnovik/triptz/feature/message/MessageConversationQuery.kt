package com.talnovik.triptz.feature.message

internal data class MessageConversationQuery(
    val keyword: String?,
    val pendingImConversationId: String?,
    val pendingExternalConversationId: String?,
)
