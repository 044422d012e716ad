/*
 * Keeps timestamped values per key, serving them while younger than a caller-given TTL and
 * otherwise running a loader. All state sits behind one lock, but the loader runs outside it, so
 * puts, invalidations or clears can happen mid-load. Load records the clear and key generations
 * first and stores its result only if both still match afterward.
 */
package com.talnovik.triptz.core.cache

class MemoryCacheStore<K : Any, V : Any>(
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()
    private val entries = mutableMapOf<K, MemoryCacheEntry<V>>()
    private var clearGeneration = 0L
    // Every put and load advances one monotonic generation for its key, and removals drop it,
    // so an older concurrent load cannot overwrite a newer put or remove for that key.
    private var nextKeyGeneration = 0L
    private val keyGenerations = mutableMapOf<K, Long>()

    fun peek(key: K): MemoryCacheEntry<V>? = synchronized(lock) {
        entries[key]
    }

    fun peekFresh(key: K, ttlMillis: Long): MemoryCacheEntry<V>? = synchronized(lock) {
        // An entry is fresh while its age is at most ttlMillis; cached at 1000 with ttl 500, it is
        // still served at 1500 but not at 1501.
        entries[key]?.takeIf { clock() - it.cachedAtMillis <= ttlMillis }
    }

    fun hasFresh(key: K, ttlMillis: Long): Boolean = peekFresh(key, ttlMillis) != null

    fun put(key: K, value: V): MemoryCacheEntry<V> = synchronized(lock) {
        advanceKeyGeneration(key)
        MemoryCacheEntry(value, clock()).also { entries[key] = it }
    }

    fun invalidate(key: K) {
        synchronized(lock) {
            entries.remove(key)
            keyGenerations.remove(key)
        }
    }

    fun invalidateWhere(predicate: (K) -> Boolean) {
        // Keys that have only a pending load generation match too, so those loads will not store.
        synchronized(lock) {
            (entries.keys + keyGenerations.keys)
                .filter(predicate)
                .toSet()
                .forEach { entries.remove(it); keyGenerations.remove(it) }
        }
    }

    fun clear() {
        synchronized(lock) {
            // Invalidate loads begun before this clear.
            clearGeneration += 1
            entries.clear()
            keyGenerations.clear()
        }
    }

    suspend fun load(
        key: K,
        ttlMillis: Long,
        forceRefresh: Boolean = false,
        loader: suspend () -> V,
    ): V {
        val generation = synchronized(lock) {
            if (!forceRefresh) {
                entries[key]
                    ?.takeIf { clock() - it.cachedAtMillis <= ttlMillis }
                    ?.let { return it.value }
            }
            // Claiming a new key generation here makes any earlier in-flight load for this key
            // lose, because only the latest claimant matches.
            CacheLoadGeneration(clearGeneration, advanceKeyGeneration(key))
        }
        val result = loader()
        synchronized(lock) {
            // When the check fails, the result is still returned to this caller, just not cached.
            if (clearGeneration == generation.clearGeneration &&
                keyGenerations[key] == generation.keyGeneration
            ) {
                entries[key] = MemoryCacheEntry(result, clock())
            }
        }
        return result
    }

    private fun advanceKeyGeneration(key: K): Long {
        nextKeyGeneration += 1
        keyGenerations[key] = nextKeyGeneration
        return nextKeyGeneration
    }
}
