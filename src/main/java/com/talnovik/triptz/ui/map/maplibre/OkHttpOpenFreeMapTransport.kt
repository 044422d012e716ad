/*
 * Fetches OpenFreeMap resources with OkHttp. It rewrites each MapLibre URL onto the configured
 * base URL, reads the body through readBounded, and wraps the status, headers and body in an
 * OpenFreeMapHttpResponse. Calls in flight are tracked in a concurrent set so that close can
 * cancel them from another thread.
 */
package com.talnovik.triptz.ui.map.maplibre

import com.talnovik.triptz.di.AppContainer
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

internal class OkHttpOpenFreeMapTransport(
    /** Where the checked https://tiles.openfreemap.org/ URLs are fetched from (AppContainer's setting). */
    private val baseUrl: String = AppContainer.openFreeMapBaseUrl(),
) : OpenFreeMapHttpTransport, Closeable {
    /**
     * Allows at most 4 requests at once, and all 4 may go to the same host.
     */
    private val dispatcher = Dispatcher().apply {
        maxRequests = 4
        maxRequestsPerHost = 4
    }
    private val client = createOpenFreeMapHttpClient(dispatcher)
    /**
     * The set is concurrent because execute can run on many threads while close runs on another. A
     * call stays in the set only while its execute runs.
     */
    private val calls = ConcurrentHashMap.newKeySet<Call>()

    @Throws(IOException::class)
    override fun execute(
        url: String,
        maximumCompressedBytes: Int,
        consumeCompressedBytes: (Int) -> Boolean,
    ): OpenFreeMapHttpResponse {
        val request = Request.Builder()
            .url(baseUrl + url.removePrefix(MAPLIBRE_OPENFREEMAP_BASE_URL))
            .get()
            .header("Accept-Encoding", "br, gzip, identity")
            .build()
        val call = client.newCall(request)
        calls.add(call)
        try {
            // A missing body becomes an empty array. The response and its stream are both closed
            // whether the block returns or throws.
            return call.execute().use { response ->
                OpenFreeMapHttpResponse(
                    statusCode = response.code,
                    reasonPhrase = response.message,
                    headers = response.headers.toMultimap(),
                    body = response.body?.byteStream()?.use { input ->
                        readBounded(
                            input = input,
                            maximumCompressedBytes = maximumCompressedBytes,
                            consumeCompressedBytes = consumeCompressedBytes,
                        )
                    } ?: ByteArray(0),
                )
            }
        } finally {
            // The call is removed in finally so that a failed or cancelled call does not stay in
            // the set.
            calls.remove(call)
        }
    }

    override fun close() {
        // Copies the set before cancelling so that the loop does not iterate a set that execute
        // may be changing.
        calls.toList().forEach(Call::cancel)
        dispatcher.cancelAll()
        dispatcher.executorService.shutdown()
        // Evicting pooled connections may block, so it runs off the caller's thread.
        Thread({
            runCatching { client.connectionPool.evictAll() }
        }, "openfreemap-connection-cleanup").apply { isDaemon = true }.start()
    }
}
