package com.talnovik.triptz.core.cache

/** Clears user-scoped in-memory state on authenticated-state changes. */
fun interface AuthenticatedStateCache {
    /**
     * Must drop every user-scoped value held in memory.
     */
    fun clearAuthenticatedState()
}
