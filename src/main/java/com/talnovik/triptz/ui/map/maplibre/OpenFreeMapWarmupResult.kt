package com.talnovik.triptz.ui.map.maplibre

/** Safe aggregate result for a one-shot OpenFreeMap warmup; it never contains a URL. */
internal data class OpenFreeMapWarmupResult(
    val requestedResourceCount: Int,
    val warmedResourceCount: Int,
)
