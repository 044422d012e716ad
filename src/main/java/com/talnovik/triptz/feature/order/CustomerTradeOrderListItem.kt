package com.talnovik.triptz.feature.order

import kotlinx.serialization.Serializable

/**
 * One order in the order centre list; its id opens the detail.
 */
@Serializable
data class CustomerTradeOrderListItem(
    val id: String,
)
