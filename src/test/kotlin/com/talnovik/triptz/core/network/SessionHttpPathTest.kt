/*
 * Runs the app's OkHttp chain against a JDK HttpServer on a free loopback port, with an
 * InMemoryTokenStore and a real AuthSessionManager behind it. The server has two routes. The
 * refresh route succeeds only when the request body contains "r-good". The profile route answers
 * 200 for "Bearer fresh", a 200 carrying a 401 envelope for "Bearer envelope", and HTTP 401 for
 * anything else. Each test seeds tokens with markLoggedIn, calls getProfile once, then checks the
 * recorded refresh bodies, the stored tokens and the session state. JUnit builds a new instance
 * per test, so the server, store and call list are never shared between tests.
 */
package com.talnovik.triptz.core.network

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.auth.InMemoryTokenStore
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's interceptor chain, as AppContainer joins it, against a server on loopback. */
class SessionHttpPathTest {
    /**
     * Holds every refresh request body in arrival order, so tests can check both what was sent and
     * that exactly one refresh happened.
     */
    private val refreshCalls = mutableListOf<String>()
    /**
     * Port 0 lets the OS choose a free port, which getProfile reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/auth/refresh") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            refreshCalls += body
            // A body of {"refreshToken":"r-good"} gets fresh/r-next tokens; any other refresh
            // token, such as "r-revoked", gets HTTP 401.
            if ("r-good" in body) {
                exchange.reply(200, """{"code":0,"data":{"accessToken":"fresh","refreshToken":"r-next"}}""")
            } else {
                exchange.reply(401, """{"code":401,"message":"refresh expired"}""")
            }
        }
        createContext("/api/me/profile") { exchange ->
            when (exchange.requestHeaders.getFirst("Authorization")) {
                "Bearer fresh" -> exchange.reply(200, """{"code":0,"data":"ok"}""")
                "Bearer envelope" -> exchange.reply(200, """{"code":401,"message":"expired"}""")
                else -> exchange.reply(401, """{"code":401,"message":"expired"}""")
            }
        }
        // Started while the test instance is built, so the server is listening before any test
        // method calls it.
        start()
    }
    private val store = InMemoryTokenStore()
    private val manager = AuthSessionManager(store)
    private val json = createTriptzJson()
    /**
     * OkHttp runs application interceptors in the order they are added, and calls the
     * authenticator further down the chain on an HTTP 401. UnauthorizedResponseInterceptor
     * therefore sees the response only after any refresh and retry has finished.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(AppClientContextInterceptor())
        .addInterceptor(AuthHeaderInterceptor(store, manager))
        .authenticator(AuthTokenRefreshAuthenticator(manager, json))
        .addInterceptor(UnauthorizedResponseInterceptor(manager, json))
        .build()

    @After
    fun stop() = server.stop(0)

    /**
     * Returns status and body as a pair; use closes the response even when reading the body fails.
     */
    private fun getProfile() = client.newCall(
        Request.Builder().url("http://127.0.0.1:${server.address.port}/api/me/profile").build(),
    ).execute().use { it.code to it.body!!.string() }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() {
        // Trace: "stale" gets a 401, the authenticator posts r-good, the server returns
        // fresh/r-next, and the retried call with "Bearer fresh" gets 200.
        manager.markLoggedIn("stale", "r-good", "user-1")
        val generation = manager.state.value.authGeneration

        assertEquals(200 to """{"code":0,"data":"ok"}""", getProfile())
        assertEquals(listOf("""{"refreshToken":"r-good"}"""), refreshCalls)
        assertEquals("fresh", store.record.accessToken)
        assertEquals("r-next", store.record.refreshToken)
        assertTrue(manager.state.value.isLoggedIn)
        // A refresh keeps the same authGeneration, unlike a new login.
        assertEquals(generation, manager.state.value.authGeneration)
    }

    @Test
    fun rejectedRefreshEndsTheSession() {
        // The refresh is rejected, so the caller sees the original 401 and the session is ended.
        manager.markLoggedIn("stale", "r-revoked", "user-1")

        assertEquals(401, getProfile().first)
        // Exactly one refresh attempt is made after the rejection; there is no retry loop.
        assertEquals(1, refreshCalls.size)
        assertFalse(manager.state.value.isLoggedIn)
        assertEquals(null, store.record.accessToken)
    }

    @Test
    fun unauthorizedEnvelopeEndsTheSessionWithoutRefresh() {
        // The HTTP status is 200, so the authenticator never runs; only the 401 code inside the
        // body ends the session.
        manager.markLoggedIn("envelope", "r-good", "user-1")

        assertEquals(200, getProfile().first)
        assertTrue(refreshCalls.isEmpty())
        assertFalse(manager.state.value.isLoggedIn)
    }
}

/**
 * Sends a fixed-length JSON reply; the length passed to sendResponseHeaders must equal the bytes
 * written, and closing the body completes the exchange.
 */
private fun HttpExchange.reply(status: Int, body: String) {
    val bytes = body.toByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
