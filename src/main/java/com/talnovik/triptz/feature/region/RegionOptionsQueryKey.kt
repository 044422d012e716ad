/*
 * Groups the filters that select region options; as a data class, equal filters compare equal.
 */
package com.talnovik.triptz.feature.region

data class RegionOptionsQueryKey(
    val parentCode: String?,
    val keyword: String?,
    val level: Int?,
)
