/*
 * Passes each request through and then inspects the response for a 401, either in the HTTP status
 * or in the code of a JSON envelope. On a match it hands the request's AuthRequestContext tag to
 * AuthSessionManager.handleUnauthorized. The response is always returned unchanged, so callers
 * still see the failure.
 */
package com.talnovik.triptz.core.network

import com.talnovik.triptz.core.auth.AuthRequestContext
import com.talnovik.triptz.core.auth.AuthSessionManager
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Ends the session that a request was sent with when the backend still answers 401 after the
 * refresh authenticator had its turn, either as the HTTP status or as the envelope's code.
 */
class UnauthorizedResponseInterceptor(
    private val authSessionManager: AuthSessionManager,
    private val json: Json,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code == 401 || response.hasUnauthorizedEnvelope()) {
            // A request carrying no AuthRequestContext tag ends no session.
            response.request.tag(AuthRequestContext::class.java)?.let(authSessionManager::handleUnauthorized)
        }
        return response
    }

    private fun Response.hasUnauthorizedEnvelope(): Boolean {
        // Only bodies with a json subtype are inspected. A 401 served as HTML relies on the status
        // code alone.
        if (body?.contentType()?.subtype != "json") return false
        // peekBody reads a copy, which leaves the real body for the caller to consume.
        val text = runCatching { peekBody(MaxEnvelopeBytes).string() }.getOrNull() ?: return false
        return runCatching { json.decodeFromString(HttpErrorResponse.serializer(), text).code == 401 }
            .getOrDefault(false)
    }

    private companion object {
        /**
         * This is 64 KiB. A longer envelope is cut off, fails to decode, and then counts as not
         * unauthorized.
         */
        const val MaxEnvelopeBytes = 64L * 1024L
    }
}
