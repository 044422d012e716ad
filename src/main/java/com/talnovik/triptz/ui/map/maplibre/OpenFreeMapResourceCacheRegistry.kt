/*
 * Holds one process-wide cache instance, and clear() empties it.
 */
package com.talnovik.triptz.ui.map.maplibre

/** Process-wide OpenFreeMap resource cache. */
internal object OpenFreeMapResourceCacheRegistry {
    val shared = OpenFreeMapResourceCache()

    fun clear() = shared.clear()
}
