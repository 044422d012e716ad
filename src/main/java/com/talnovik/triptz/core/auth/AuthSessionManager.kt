/*
 * Keeps the in-memory login state, the auth generation and the persisted token record in step, and
 * always writes through TokenStore before it publishes a new state. Every state change runs under
 * sessionLock. Logins, logouts and migrations take a fresh generation from
 * nextAuthenticationGeneration, while a refresh keeps the current one. currentSnapshot yields a
 * session only when memory and disk agree on generation and identity, and refresh, unauthorized
 * handling and owner checks compare against it, so work started under an older session cannot
 * change a newer one. restoreFromStore replays the disk record at startup, and events carries
 * Unauthorized notices.
 */
package com.talnovik.triptz.core.auth

import com.talnovik.triptz.core.cache.AuthenticatedStateCache
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 负责把 accessToken、refreshToken、认证代次和用户级状态作为一个事务维护。
 *
 * 新登录和刷新令牌必须先通过 [TokenStore] 的原子写入成功，
 * 才允许内存状态切换到已登录。
 */
class AuthSessionManager(
    private val tokenStore: TokenStore,
    private val authenticatedStateCache: AuthenticatedStateCache = AuthenticatedStateCache { },
) {
    private val sessionLock = Any()
    // Highest generation committed or replayed so far; currentSnapshot rejects any state whose
    // authGeneration differs from it.
    private var latestAuthGeneration: Long = 0L

    private val _state = MutableStateFlow(AuthSessionState())
    val state: StateFlow<AuthSessionState> = _state.asStateFlow()

    // One extra buffer slot lets tryEmit hand an event to a slow collector without suspending;
    // with no collectors the event is dropped, since there is no replay.
    private val _events = MutableSharedFlow<AuthSessionEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<AuthSessionEvent> = _events.asSharedFlow()

    /** 从持久化快照恢复会话；身份缺失或快照不完整时保守退出登录。 */
    suspend fun restoreFromStore() {
        // The first read runs off the lock on the IO dispatcher, and a failing read counts as an
        // empty session.
        val storedSession = withContext(Dispatchers.IO) {
            runCatching { tokenStore.readSession() }.getOrDefault(PersistedAuthSession())
        }
        synchronized(sessionLock) {
            // Re-reading under the lock catches a login, logout or refresh that committed between
            // the two reads.
            val diskSession = runCatching { tokenStore.readSession() }.getOrDefault(PersistedAuthSession())
            if (diskSession != storedSession) {
                // A new login or logout started after IO restore. Let that newer action own the state.
                return
            }

            val previousState = _state.value
            val previousGeneration = latestAuthGeneration
            // The generation never moves backwards: disk 3 with memory 5 keeps 5, and a missing
            // disk generation counts as 0.
            val replayGeneration = (diskSession.authGeneration ?: 0L).coerceAtLeast(previousGeneration)
            latestAuthGeneration = replayGeneration
            val restoredToken = diskSession.accessToken?.takeIf { it.isNotBlank() }
            val restoredIdentity = diskSession.userIdentity?.trim()?.takeIf { it.isNotEmpty() }
            // A replay needs a non-blank token, an atomic record, an identity, and a positive disk
            // generation not older than memory. For example, disk 5 against memory 5 replays,
            // while disk 4 against memory 5 falls through to the clearing branch below.
            if (
                restoredToken != null &&
                diskSession.isAtomicRecord &&
                restoredIdentity != null &&
                (diskSession.authGeneration ?: 0L) > 0L &&
                diskSession.authGeneration!! >= previousGeneration
            ) {
                // A concurrent user switch may commit before the startup replay reaches the lock.
                // Never replay a token/profile pair whose durable generation is older than that switch.
                if (
                    !previousState.isLoggedIn ||
                    previousState.userIdentity != restoredIdentity
                ) {
                    // The user-level cache is kept only when memory already shows this same
                    // identity as logged in.
                    authenticatedStateCache.clearAuthenticatedState()
                }
                latestAuthGeneration = diskSession.authGeneration!!
                _state.value = AuthSessionState(
                    isLoggedIn = true,
                    hasRestored = true,
                    authGeneration = latestAuthGeneration,
                    userIdentity = restoredIdentity,
                )
                return
            }
            if (restoredToken != null && !diskSession.isAtomicRecord) {
                // token-only 老快照在启动期补写为带身份和代次的完整快照。
                val identity = restoredToken.toSessionIdentity()
                // The rewritten record gets a generation above both memory and disk.
                val plannedGeneration = nextAuthenticationGeneration()
                val migrated = tokenStore.saveAuthenticatedSession(
                    accessToken = restoredToken,
                    refreshToken = diskSession.refreshToken,
                    userIdentity = identity,
                    authGeneration = plannedGeneration,
                )
                if (migrated) {
                    commitAuthenticatedState(
                        generation = plannedGeneration,
                        identity = identity,
                    )
                    return
                }
                // A failed migration write clears the session instead; only if that clear also
                // fails does control reach the logged-out publication below.
                if (clearPersistedSession(plannedGeneration)) return
            } else if (restoredToken != null && clearPersistedSession(nextAuthenticationGeneration())) {
                return
            }

            // 没有 token 时只在此前已登录的情况下清理用户级缓存。
            if (restoredToken != null || previousState.isLoggedIn) {
                authenticatedStateCache.clearAuthenticatedState()
            }
            // A failed clear leaves latestAuthGeneration at the replay value set earlier.
            _state.value = AuthSessionState(
                isLoggedIn = false,
                hasRestored = true,
                authGeneration = latestAuthGeneration,
            )
        }
    }

    /** 原子持久化新登录会话，成功后再发布已登录状态。 */
    fun markLoggedIn(
        accessToken: String,
        refreshToken: String?,
        userIdentity: String,
    ): Boolean {
        synchronized(sessionLock) {
            val trimmedToken = accessToken.trim()
            val trimmedIdentity = userIdentity.trim().takeIf { it.isNotEmpty() }
            val resolvedIdentity = trimmedIdentity ?: trimmedToken.toSessionIdentity()
            // The generation is planned before validation, so even the rejection path clears the
            // disk under a number above every earlier one.
            val plannedGeneration = nextAuthenticationGeneration()
            if (trimmedToken.isEmpty()) {
                // 空 token 不是合法会话；清除已持久化的会话。
                clearPersistedSession(plannedGeneration)
                return false
            }
            val committed = tokenStore.saveAuthenticatedSession(
                accessToken = trimmedToken,
                refreshToken = refreshToken,
                userIdentity = resolvedIdentity,
                authGeneration = plannedGeneration,
            )
            if (!committed) {
                // A failed save wipes the earlier session rather than leaving the previous user
                // logged in; false is returned either way.
                clearPersistedSession(plannedGeneration)
                return false
            }
            commitAuthenticatedState(
                generation = plannedGeneration,
                identity = resolvedIdentity,
            )
            return true
        }
    }

    // Taking the generation and the snapshot under one lock lets handleUnauthorized later tell
    // whether the session changed since the request was built; the snapshot is null when memory
    // and disk disagree.
    internal fun contextForRequest(): AuthRequestContext =
        synchronized(sessionLock) {
            AuthRequestContext(
                authGeneration = latestAuthGeneration,
                sessionSnapshot = currentSnapshot(),
            )
        }

    internal fun currentSnapshotForSameSession(expected: AuthSessionSnapshot): AuthSessionSnapshot? {
        synchronized(sessionLock) {
            val current = currentSnapshot()
            // Only generation and identity are matched, so tokens refreshed in between still count
            // as the same session, and the newer tokens are returned.
            return current?.takeIf {
                it.authGeneration == expected.authGeneration &&
                    it.userIdentity == expected.userIdentity
            }
        }
    }

    fun currentOwner(): AuthSessionOwner? =
        synchronized(sessionLock) {
            currentSnapshot()?.let { AuthSessionOwner(it.authGeneration, it.userIdentity) }
        }

    fun isCurrent(owner: AuthSessionOwner): Boolean =
        synchronized(sessionLock) {
            // A null snapshot gives null == true, which is false, so a logged-out or inconsistent
            // state matches no owner.
            currentSnapshot()?.let {
                it.authGeneration == owner.authGeneration && it.userIdentity == owner.userIdentity
            } == true
        }

    internal fun commitRefreshedTokens(
        expected: AuthSessionSnapshot,
        accessToken: String,
        refreshToken: String?,
    ): AuthSessionSnapshot? {
        synchronized(sessionLock) {
            // The refresh applies only while the live session still equals the snapshot it was
            // based on; otherwise null is returned and nothing is written.
            if (currentSnapshot() != expected) {
                return null
            }
            // A blank or missing new refresh token keeps the previous one.
            val storedRefreshToken = refreshToken?.takeIf { it.isNotBlank() } ?: expected.refreshToken
            val committed = tokenStore.saveAuthenticatedSession(
                accessToken = accessToken,
                refreshToken = storedRefreshToken,
                userIdentity = expected.userIdentity,
                authGeneration = expected.authGeneration,
            )
            if (committed) {
                // Only hasRestored changes, because the state holds no tokens; currentSnapshot
                // reads the tokens from disk, and owners taken before the refresh stay current.
                _state.value = _state.value.copy(
                    hasRestored = true,
                )
            }
            return if (committed) {
                AuthSessionSnapshot(
                    accessToken = accessToken,
                    refreshToken = storedRefreshToken,
                    authGeneration = expected.authGeneration,
                    userIdentity = expected.userIdentity,
                )
            } else {
                null
            }
        }
    }

    // Returns false and leaves memory untouched when the store refuses to clear.
    fun logout(): Boolean = synchronized(sessionLock) {
        clearSession()
    }

    internal fun handleUnauthorized(context: AuthRequestContext): Boolean {
        val expected = context.sessionSnapshot ?: return false
        // A context whose recorded generation disagrees with its own snapshot is ignored.
        if (context.authGeneration != expected.authGeneration) return false
        return handleUnauthorizedIfCurrent(expected)
    }

    private fun handleUnauthorizedIfCurrent(
        expected: AuthSessionSnapshot,
    ): Boolean {
        val shouldNotify = synchronized(sessionLock) {
            // This return exits the whole function with false, skipping the event when a newer
            // session has replaced the one the request used.
            if (currentSnapshot() != expected) return false
            clearSession()
        }
        if (shouldNotify) {
            // Emitted after the lock is released; the result of tryEmit is ignored.
            _events.tryEmit(AuthSessionEvent.Unauthorized)
        }
        return shouldNotify
    }

    private fun clearSession(): Boolean {
        val generation = nextAuthenticationGeneration()
        return clearPersistedSession(generation)
    }

    private fun clearPersistedSession(generation: Long): Boolean {
        // State is published only after the store confirms the clear, so memory never runs ahead
        // of disk.
        val committed = tokenStore.clearAuthenticatedSession(generation)
        if (!committed) return false
        latestAuthGeneration = generation
        authenticatedStateCache.clearAuthenticatedState()
        _state.value = AuthSessionState(
            isLoggedIn = false,
            hasRestored = true,
            authGeneration = generation,
        )
        return true
    }

    private fun nextAuthenticationGeneration(): Long {
        // An unreadable or negative persisted generation counts as 0.
        val persistedGeneration = runCatching { tokenStore.readSession().authGeneration }
            .getOrNull()
            ?.takeIf { it >= 0L }
            ?: 0L
        val base = maxOf(latestAuthGeneration, persistedGeneration)
        // Throws IllegalStateException instead of wrapping to a negative value.
        check(base < Long.MAX_VALUE) { "认证会话代次已耗尽" }
        // For example, memory 4 and disk 7 give 8.
        return base + 1
    }

    private fun commitAuthenticatedState(generation: Long, identity: String) {
        latestAuthGeneration = generation
        // Every login or migration wipes the user-level cache, even for an unchanged identity.
        authenticatedStateCache.clearAuthenticatedState()
        _state.value = AuthSessionState(
            isLoggedIn = true,
            hasRestored = true,
            authGeneration = generation,
            userIdentity = identity,
        )
    }

    private fun currentSnapshot(): AuthSessionSnapshot? {
        val state = _state.value
        // Each snapshot re-reads the store, so a read failure makes the session look absent.
        val disk = runCatching { tokenStore.readSession() }.getOrNull() ?: return null
        val accessToken = disk.accessToken?.takeIf { it.isNotBlank() } ?: return null
        val userIdentity = state.userIdentity?.takeIf { it.isNotBlank() } ?: return null
        if (!state.isLoggedIn || state.authGeneration != latestAuthGeneration) return null
        if (
            !disk.isAtomicRecord ||
            disk.authGeneration != state.authGeneration ||
            disk.userIdentity != userIdentity
        ) {
            return null
        }
        // Tokens come from disk, while generation and identity come from memory; the checks above
        // show that the two agree.
        return AuthSessionSnapshot(
            accessToken = accessToken,
            refreshToken = disk.refreshToken?.takeIf { it.isNotBlank() },
            authGeneration = state.authGeneration,
            userIdentity = userIdentity,
        )
    }
}

/** 把非空 token 固定映射成不可逆但稳定的本地会话身份。 */
internal fun String.toSessionIdentity(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
    // Only the first 8 digest bytes are kept, giving 16 lowercase hex characters after the prefix.
    return "token:" + digest.take(8).joinToString(separator = "") { "%02x".format(it) }
}
