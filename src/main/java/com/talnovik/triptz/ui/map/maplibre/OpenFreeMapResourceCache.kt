/*
 * Keeps fetched OpenFreeMap resources in memory, keyed by openFreeMapCacheKey of the URL, with a
 * per-entry expiry on a monotonic clock and limits on entry count and total bytes. An
 * access-ordered LinkedHashMap puts the least recently used entries first, and trimToBudget evicts
 * those first. One lock guards all state. Callers read the generation before a fetch and pass it
 * to get, put or remove, so work started before clear is dropped instead of refilling the cache.
 */
package com.talnovik.triptz.ui.map.maplibre

import android.os.SystemClock

internal class OpenFreeMapResourceCache(
    private val maximumEntries: Int = 256,
    private val maximumBytes: Long = 32L * 1024L * 1024L,
    private val monotonicNowMillis: () -> Long = SystemClock::elapsedRealtime,
) {
    private val lock = Any()
    /**
     * Access order true means get and put move an entry to the tail, so iteration starts at the
     * least recently used entry.
     */
    private val entries = LinkedHashMap<String, Entry>(16, 0.75f, true)
    private var totalBytes = 0L
    private var generation = 0L
    /**
     * Holds the highest clock reading seen; it starts at Long.MIN_VALUE so the first reading is
     * always taken.
     */
    private var lastObservedNowMillis = Long.MIN_VALUE

    init {
        require(maximumEntries > 0)
        require(maximumBytes > 0L)
    }

    fun currentGeneration(): Long = synchronized(lock) { generation }

    fun isCurrentGeneration(candidate: Long): Boolean = synchronized(lock) {
        generation == candidate
    }

    fun get(
        rawUrl: String,
        expectedGeneration: Long = currentGeneration(),
    ): OpenFreeMapCachedResource? = synchronized(lock) {
        if (generation != expectedGeneration) return@synchronized null
        val key = cacheKey(rawUrl)
        val entry = entries[key] ?: return@synchronized null
        // Expired entries are removed lazily on lookup; an entry whose expiry equals now counts as
        // expired.
        if (entry.expiresAtMillis <= currentMonotonicMillis()) {
            removeEntry(key, entry)
            null
        } else {
            // Returns a copy of the body so that callers cannot change the stored bytes.
            entry.resource.copy(body = entry.resource.body.copyOf())
        }
    }

    fun put(
        rawUrl: String,
        resource: OpenFreeMapCachedResource,
        timeToLiveMillis: Long,
        expectedGeneration: Long = currentGeneration(),
    ): Boolean = synchronized(lock) {
        // A body larger than maximumBytes on its own is refused instead of evicting every other
        // entry.
        if (
            generation != expectedGeneration ||
            timeToLiveMillis <= 0L ||
            resource.body.isEmpty() ||
            resource.body.size > maximumBytes
        ) {
            return@synchronized false
        }
        val key = cacheKey(rawUrl)
        // Subtracts the replaced entry's size first so that totalBytes counts each key once.
        entries.remove(key)?.let { totalBytes -= it.resource.body.size }
        val storedResource = resource.copy(body = resource.body.copyOf())
        val now = currentMonotonicMillis()
        // Caps the expiry instead of overflowing: with now = 1000 and a ttl of Long.MAX_VALUE,
        // 1000 is greater than 0, so expiresAt is Long.MAX_VALUE.
        val expiresAt = if (now <= Long.MAX_VALUE - timeToLiveMillis) {
            now + timeToLiveMillis
        } else {
            Long.MAX_VALUE
        }
        entries[key] = Entry(resource = storedResource, expiresAtMillis = expiresAt)
        totalBytes += storedResource.body.size
        // The new entry is last in order and fits both limits on its own, so trimming stops before
        // reaching it.
        trimToBudget()
        true
    }

    fun remove(
        rawUrl: String,
        expectedGeneration: Long = currentGeneration(),
    ) = synchronized(lock) {
        if (generation != expectedGeneration) return@synchronized
        val key = cacheKey(rawUrl)
        entries.remove(key)?.let { totalBytes -= it.resource.body.size }
    }

    /** Drops all entries and advances the generation so calls made with an older generation are ignored. */
    fun clear() = synchronized(lock) {
        entries.clear()
        totalBytes = 0L
        // Wraps to 0 instead of overflowing.
        generation = if (generation == Long.MAX_VALUE) 0L else generation + 1L
    }

    internal fun entryCountForTest(): Int = synchronized(lock) { entries.size }

    internal fun totalBytesForTest(): Long = synchronized(lock) { totalBytes }

    private fun trimToBudget() {
        val iterator = entries.iterator()
        // Removes entries from the head until both limits hold. For example, with maximumEntries
        // 256, inserting a 257th key removes one eldest entry.
        while ((entries.size > maximumEntries || totalBytes > maximumBytes) && iterator.hasNext()) {
            val eldest = iterator.next()
            totalBytes -= eldest.value.resource.body.size
            iterator.remove()
        }
    }

    private fun removeEntry(key: String, entry: Entry) {
        if (entries.remove(key) != null) totalBytes -= entry.resource.body.size
    }

    // Never lets the observed time move backwards.
    private fun currentMonotonicMillis(): Long {
        val now = monotonicNowMillis()
        if (now > lastObservedNowMillis) {
            lastObservedNowMillis = now
        }
        return lastObservedNowMillis
    }

    private fun cacheKey(rawUrl: String): String = openFreeMapCacheKey(rawUrl)

    private data class Entry(
        val resource: OpenFreeMapCachedResource,
        val expiresAtMillis: Long,
    )
}
