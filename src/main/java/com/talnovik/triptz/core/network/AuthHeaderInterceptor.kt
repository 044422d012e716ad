/*
 * Adds a Bearer Authorization header to outgoing requests. Without a session manager the token
 * comes from tokenStore. With one, the token comes from the per-request session snapshot, and that
 * request context is also tagged onto the request.
 */
package com.talnovik.triptz.core.network

import com.talnovik.triptz.core.auth.AuthRequestContext
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.auth.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

class AuthHeaderInterceptor(
    private val tokenStore: TokenStore,
    private val authSessionManager: AuthSessionManager? = null,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestContext = authSessionManager?.contextForRequest()
        val token = when {
            authSessionManager == null -> tokenStore.accessToken()
            // A context without a snapshot gives no token, and tokenStore is not consulted.
            requestContext?.sessionSnapshot != null -> requestContext.sessionSnapshot.accessToken
            else -> null
        }
        val requestWithContext = originalRequest.newBuilder()
            .apply {
                if (requestContext != null) {
                    tag(AuthRequestContext::class.java, requestContext)
                }
            }
            .build()
        val request = if (token.isNullOrBlank()) {
            requestWithContext.newBuilder().apply {
                // When there is no usable token, a caller-set Authorization header is stripped
                // only if a session manager is present; otherwise it passes through unchanged.
                if (authSessionManager != null) {
                    removeHeader("Authorization")
                }
            }.build()
        } else {
            requestWithContext.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        }
        return chain.proceed(request)
    }
}
