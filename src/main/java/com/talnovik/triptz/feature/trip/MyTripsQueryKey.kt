/*
 * Bundles the keyword, status, paging and archive flag into one value whose equality and hashing
 * cover all five fields.
 */
package com.talnovik.triptz.feature.trip

internal data class MyTripsQueryKey(
    val keyword: String?,
    val status: Int?,
    val page: Int,
    val pageSize: Int,
    val includeArchived: Boolean,
)
