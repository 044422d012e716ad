/*
 * Serializable display text and image links summarizing an order's business; only badge, title and
 * amount are required.
 */
package com.talnovik.triptz.feature.order

import kotlinx.serialization.Serializable

@Serializable
data class CustomerTradeOrderBusinessPreview(
    val badgeText: String,
    val primaryTitle: String,
    val secondaryText: String? = null,
    val statusHintText: String? = null,
    val avatarUrl: String? = null,
    val coverImageUrl: String? = null,
    val amountText: String,
)
