/*
 * One category tab with its total count; code may be null.
 */
package com.talnovik.triptz.feature.trip

internal data class TripSupplyCategoryTab(
    val code: String?,
    val title: String,
    val totalCount: Int
)
