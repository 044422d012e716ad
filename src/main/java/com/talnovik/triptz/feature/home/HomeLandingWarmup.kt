package com.talnovik.triptz.feature.home

/**
 * The landing feeds need warming again only when the region code changes.
 */
fun shouldWarmupLandingFeeds(
    currentWarmupRegionCode: String?,
    nextRegionCode: String,
): Boolean = currentWarmupRegionCode != nextRegionCode
