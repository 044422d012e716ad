/*
 * Serializable receipt file entry with an id and sort value; accessUrl may be absent and then
 * defaults to null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

@Serializable
data class TravelTripExpenseReceiptItem(
    val fileId: String,
    val sort: Int,
    val accessUrl: String? = null
)
