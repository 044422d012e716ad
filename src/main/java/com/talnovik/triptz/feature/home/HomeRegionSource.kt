/*
 * The source decides auto-location: only a Manual region is asked about before switching, and the
 * others follow the located city silently.
 */
package com.talnovik.triptz.feature.home

/**
 * How the home region was chosen: picked by hand, followed from the located city, or the national
 * default.
 */
enum class HomeRegionSource {
    Manual,
    AutoLocated,
    Default,
}
