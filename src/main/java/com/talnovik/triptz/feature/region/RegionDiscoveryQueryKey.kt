/*
 * Holds a discovery keyword and its limit; data class equality lets it serve as a lookup key.
 */
package com.talnovik.triptz.feature.region

data class RegionDiscoveryQueryKey(
    val keyword: String,
    val limit: Int
)
