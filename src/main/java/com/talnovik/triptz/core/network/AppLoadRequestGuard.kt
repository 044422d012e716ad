package com.talnovik.triptz.core.network

/**
 * Allows one active load attempt. Any earlier request is stale as soon as a new attempt starts.
 */
class AppLoadRequestGuard {
    private var latestRequestId = 0L

    fun begin(): Long {
        // Each start invalidates every id handed out before it.
        latestRequestId += 1
        return latestRequestId
    }

    /**
     * Not synchronized, so begin and check are expected to run on one thread.
     */
    fun isCurrent(requestId: Long): Boolean = requestId == latestRequestId

    /**
     * Also requires the key the request was started for to still equal the current key.
     */
    fun <T> isCurrent(
        requestId: Long,
        requestedKey: T,
        currentKey: T,
    ): Boolean = isCurrent(requestId) && requestedKey == currentKey
}
