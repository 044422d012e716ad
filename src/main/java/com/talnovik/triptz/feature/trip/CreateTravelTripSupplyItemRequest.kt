/*
 * Serializable payload for one supply item; the remark and assignee ids default to null, so input
 * may leave them out.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class CreateTravelTripSupplyItemRequest(
    val name: String,
    val categoryCode: String,
    val quantity: Int,
    val sort: Int,
    val remark: String? = null,
    val assigneeUserIds: List<String>? = null,
)
