/*
 * Pairs a cached value with the clock time it was stored.
 */
package com.talnovik.triptz.core.cache

data class MemoryCacheEntry<T>(
    val value: T,
    val cachedAtMillis: Long,
)
