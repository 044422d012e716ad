package com.talnovik.triptz.core.auth

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthSessionManagerTest {
    private val store = InMemoryTokenStore()
    private var cacheClears = 0
    private val manager = AuthSessionManager(store) { cacheClears++ }

    @Test
    fun loginIsPersistedAndRestoredByTheNextLaunch() = runBlocking {
        assertTrue(manager.markLoggedIn(" access-1 ", "refresh-1", "user-7"))
        val relaunched = AuthSessionManager(store)
        relaunched.restoreFromStore()

        val state = relaunched.state.value
        assertTrue(state.isLoggedIn && state.hasRestored)
        assertEquals("user-7", state.userIdentity)
        assertEquals(manager.state.value.authGeneration, state.authGeneration)
        assertEquals("access-1", store.record.accessToken)
    }

    @Test
    fun everyLoginAndLogoutMovesToANewGeneration() {
        manager.markLoggedIn("a", "r", "user-1")
        val firstOwner = manager.currentOwner()!!
        manager.markLoggedIn("b", "r", "user-2")
        val secondOwner = manager.currentOwner()!!
        assertTrue(secondOwner.authGeneration > firstOwner.authGeneration)
        assertFalse(manager.isCurrent(firstOwner))

        assertTrue(manager.logout())
        assertFalse(manager.state.value.isLoggedIn)
        assertFalse(manager.isCurrent(secondOwner))
        assertNull(store.record.accessToken)
        assertTrue(store.record.authGeneration!! > secondOwner.authGeneration)
        assertEquals(3, cacheClears)
    }

    @Test
    fun emptyTokenIsNoSession() {
        assertFalse(manager.markLoggedIn("  ", null, "user-1"))
        assertFalse(manager.state.value.isLoggedIn)
        assertNull(manager.currentOwner())
    }

    @Test
    fun legacyTokenOnlyRecordIsMigratedOnRestore() = runBlocking {
        store.record = PersistedAuthSession(accessToken = "legacy", refreshToken = "r")
        manager.restoreFromStore()

        assertTrue(manager.state.value.isLoggedIn)
        assertTrue(store.record.isAtomicRecord)
        assertEquals("legacy".toSessionIdentity(), store.record.userIdentity)
        assertTrue(store.record.userIdentity!!.matches(Regex("token:[0-9a-f]{16}")))
    }

    @Test
    fun incompleteRecordRestoresSignedOut() = runBlocking {
        store.record = PersistedAuthSession(accessToken = "t", userIdentity = " ", authGeneration = 4, isAtomicRecord = true)
        manager.restoreFromStore()

        assertFalse(manager.state.value.isLoggedIn)
        assertNull(store.record.accessToken)
        assertEquals(5L, manager.state.value.authGeneration)
    }

    @Test
    fun unauthorizedFromAnOlderSessionLeavesTheCurrentOneSignedIn() {
        manager.markLoggedIn("old", "r", "user-1")
        val oldContext = manager.contextForRequest()
        manager.markLoggedIn("new", "r", "user-1")

        assertFalse(manager.handleUnauthorized(oldContext))
        assertTrue(manager.state.value.isLoggedIn)
        assertTrue(manager.handleUnauthorized(manager.contextForRequest()))
        assertFalse(manager.state.value.isLoggedIn)
    }
}
