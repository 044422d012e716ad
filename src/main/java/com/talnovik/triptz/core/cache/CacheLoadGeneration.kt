/*
 * Snapshot of the clear and key counters taken when a load starts.
 */
package com.talnovik.triptz.core.cache

internal data class CacheLoadGeneration(
    val clearGeneration: Long,
    val keyGeneration: Long,
)
