/*
 * Holds one supply entry of a trip as a serializable record, with category, quantity, sort order
 * and nested assignment items.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Decoding fills in defaults only for remark, isAssignedToCurrentUser, myConfirmStatus and
 * assignments, so it fails when any other field is absent.
 */
@Serializable
data class TravelTripSupplyListItem(
    val id: String,
    val name: String,
    val categoryCode: String,
    val categoryName: String,
    val quantity: Int,
    val remark: String? = null,
    val sort: Int,
    val unconfirmedCount: Int,
    val isAssignedToCurrentUser: Boolean = false,
    val myConfirmStatus: Int? = null,
    val assignments: List<TravelTripSupplyAssignmentItem> = emptyList(),
)
