/*
 * Collects caches under a lock and forwards one clear call to each, so all user-scoped state
 * resets together.
 */
package com.talnovik.triptz.core.cache

/** Fans a clear out to every registered cache. */
class AuthenticatedStateCacheRegistry : AuthenticatedStateCache {
    private val lock = Any()
    private val caches = mutableSetOf<AuthenticatedStateCache>()

    fun <T : AuthenticatedStateCache> register(cache: T): T {
        synchronized(lock) { caches += cache }
        return cache
    }

    override fun clearAuthenticatedState() {
        // The set is copied under the lock so each cache's clear runs unlocked and may itself
        // register.
        val registered = synchronized(lock) { caches.toList() }
        registered.forEach { it.clearAuthenticatedState() }
    }
}
