/*
 * Retries requests rejected by the server with a refreshed bearer token, acting as the OkHttp
 * authenticator. It first checks that the failed request carried the session snapshot's own token.
 * Then, under one lock, it either reuses a token another request already stored or posts the
 * refresh token to the refresh endpoint and commits the result through AuthSessionManager. It
 * returns a copy of the request with the new header and context tag, or null so OkHttp gives up
 * and returns the failure.
 */
package com.talnovik.triptz.core.network

import com.talnovik.triptz.core.auth.AuthRequestContext
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.auth.AuthSessionSnapshot
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

class AuthTokenRefreshAuthenticator(
    private val authSessionManager: AuthSessionManager,
    private val json: Json,
    private val refreshClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AppClientContextInterceptor())
        .build(),
) : Authenticator {
    private val refreshLock = Any()

    override fun authenticate(route: Route?, response: Response): Request? {
        // Gives up once a retry has already failed, and never re-authenticates the refresh, login
        // or app-auth calls themselves, which would loop.
        if (responseCount(response) > 1 || response.request.isAuthEndpoint()) return null
        // Requests without an AuthRequestContext tag, or whose context disagrees with its own
        // snapshot's generation, are not retried.
        val failedContext = response.request.tag(AuthRequestContext::class.java) ?: return null
        val failedSession = failedContext.sessionSnapshot ?: return null
        if (failedContext.authGeneration != failedSession.authGeneration) return null
        // Refreshes only when the rejected token is exactly the snapshot's access token; any other
        // header value returns null.
        val usedToken = response.request.header("Authorization")?.removePrefix("Bearer ")
        if (usedToken != failedSession.accessToken) return null

        // Serializes refreshes so that concurrent rejections spend the refresh token once, and
        // later callers take the changed-token branch below.
        return synchronized(refreshLock) {
            val currentSession = authSessionManager.currentSnapshotForSameSession(failedSession)
            when {
                currentSession == null -> null
                // Another request already refreshed this session; retry with its token.
                currentSession.accessToken != failedSession.accessToken -> {
                    response.request.withSessionSnapshot(currentSession)
                }
                // The refresh token changed while the access token did not, so refreshing with the
                // old one is skipped.
                currentSession.refreshToken != failedSession.refreshToken -> null
                else -> {
                    val refreshToken = failedSession.refreshToken ?: return@synchronized null
                    // A rejected refresh gives null; an IOException from refreshToken propagates
                    // out of authenticate and fails the call.
                    val refreshed = refreshToken(response, refreshToken) ?: return@synchronized null
                    val oldAccessToken = failedSession.accessToken
                    // The commit is conditioned on the expected snapshot. When it yields null, the
                    // code falls back to the current snapshot, but only if that snapshot's access
                    // token has moved past the one that failed.
                    val rotatedCurrentSession = authSessionManager.commitRefreshedTokens(
                        expected = failedSession,
                        accessToken = refreshed.accessToken,
                        refreshToken = refreshed.refreshToken,
                    )
                        ?: authSessionManager.currentSnapshotForSameSession(failedSession)
                            ?.takeIf { it.accessToken != oldAccessToken }
                    rotatedCurrentSession?.let { committedSession ->
                        response.request.withSessionSnapshot(committedSession)
                    }
                }
            }
        }
    }

    // Returns null when the server rejects the refresh token (401/403).
    private fun refreshToken(response: Response, refreshToken: String): TokenRefreshData? {
        val refreshUrl = response.request.url.newBuilder()
            .encodedPath("/api/auth/refresh")
            .query(null)
            .build()
        val body = json.encodeToString(
            TokenRefreshRequest.serializer(),
            TokenRefreshRequest(refreshToken = refreshToken),
        ).toRequestBody(JsonMediaType)
        val request = Request.Builder()
            .url(refreshUrl)
            .post(body)
            .header("Content-Type", "application/json")
            .build()

        // RuntimeExceptions, such as JSON decoding errors, are rethrown wrapped in IOException so
        // callers see one failure type.
        return try {
            refreshClient.newCall(request).execute().use { refreshResponse ->
                when {
                    // An HTTP 401/403 means the refresh token is rejected; any other non-2xx
                    // status is treated as a service failure.
                    refreshResponse.code == 401 || refreshResponse.code == 403 -> null
                    !refreshResponse.isSuccessful -> throw IOException("刷新服务暂不可用")
                    else -> {
                        val bodyText = refreshResponse.body?.string() ?: throw IOException("刷新响应不可用")
                        val decoded = json.decodeFromString(TokenRefreshResponse.serializer(), bodyText)
                        // The body's own code is checked too: 0 needs a non-blank access token,
                        // 401/403 mean rejection, and anything else throws.
                        when (decoded.code) {
                            0 -> decoded.data?.takeIf { it.accessToken.isNotBlank() } ?: throw IOException("刷新响应不可用")
                            401, 403 -> null
                            else -> throw IOException("刷新服务暂不可用")
                        }
                    }
                }
            }
        } catch (throwable: RuntimeException) {
            throw IOException("刷新响应不可用", throwable)
        }
    }

    /**
     * Counts this response plus its priorResponse chain, so the first challenge gives 1 and a
     * failed retry gives 2.
     */
    private fun responseCount(response: Response): Int {
        var count = 1
        var prior = response.priorResponse
        while (prior != null) {
            count += 1
            prior = prior.priorResponse
        }
        return count
    }

    /**
     * Replaces both the header and the tag, so a later rejection of the retried request is checked
     * against the new snapshot.
     */
    private fun Request.withSessionSnapshot(snapshot: AuthSessionSnapshot): Request =
        newBuilder()
            .header("Authorization", "Bearer ${snapshot.accessToken}")
            .tag(
                AuthRequestContext::class.java,
                AuthRequestContext(
                    authGeneration = snapshot.authGeneration,
                    sessionSnapshot = snapshot,
                ),
            )
            .build()

    /**
     * Matches two exact paths and one prefix.
     */
    private fun Request.isAuthEndpoint(): Boolean =
        url.encodedPath.let { path ->
            path == "/api/auth/refresh" ||
                path == "/api/auth/login" ||
                path.startsWith("/api/app-auth/")
        }

    companion object {
        private val JsonMediaType = "application/json".toMediaType()
    }
}
