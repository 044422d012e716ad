/*
 * Serializable data holding a supply item's fields, where remark and assignee user IDs default to
 * null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTravelTripSupplyItemRequest(
    val name: String,
    val categoryCode: String,
    val quantity: Int,
    val sort: Int,
    val remark: String? = null,
    val assigneeUserIds: List<String>? = null,
)
