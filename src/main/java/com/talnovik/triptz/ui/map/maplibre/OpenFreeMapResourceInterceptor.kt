/*
 * Decides, for each WebView request, whether to answer from cache, fetch, or block. intercept runs
 * its checks in order: closed, URL family, tile release against the pin, cache, then fetch. A
 * fetched TileJSON must pin or match the release before it is cached. The request count and the
 * compressed and decoded byte totals are shared for the interceptor's whole lifetime and never
 * reset, so the session limits add up across all families. After close, every request is blocked.
 */
package com.talnovik.triptz.ui.map.maplibre

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * Serves allowed OpenFreeMap resources to the MapLibre page: classifies each URL by family, checks
 * MIME type and sizes against the family and the session limits, pins the tile release named by
 * the TileJSON and caches bodies for the family's time to live. Anything else answers 403, a
 * failed fetch 503 with the family's stable failure code reported. Without a transport it fetches
 * over OkHttp.
 */
internal class OpenFreeMapResourceInterceptor(
    transport: OpenFreeMapHttpTransport?,
    private val cache: OpenFreeMapResourceCache?,
    private val onResourceUnavailable: (stableCode: String) -> Unit = {},
    private val limits: OpenFreeMapResourceLimits = OpenFreeMapResourceLimits(),
) : Closeable {
    // A null transport falls back to OkHttpOpenFreeMapTransport; either way the transport is
    // closed with the interceptor.
    private val transport: OpenFreeMapHttpTransport = transport ?: OkHttpOpenFreeMapTransport()
    private val closed = AtomicBoolean(false)
    private val requestCount = AtomicInteger(0)
    private val compressedBytes = AtomicLong(0L)
    private val decodedBytes = AtomicLong(0L)
    // Marked volatile so that a tile check on one thread sees a pin written under the lock in
    // pinRelease on another thread.
    @Volatile
    private var pinnedRelease: String? = null

    fun intercept(request: WebResourceRequest): WebResourceResponse =
        intercept(request.url.toString())

    fun intercept(url: String): WebResourceResponse {
        if (closed.get()) return blockedResponse()
        val family = openFreeMapResourceFamily(url) ?: return blockedResponse()
        // A tile naming a different release from the pinned one is blocked. Before any TileJSON
        // has pinned a release, any release passes.
        if (family == OpenFreeMapResourceFamily.VectorTile) {
            val release = extractOpenFreeMapReleaseFromTileResource(url) ?: return blockedResponse()
            val pinned = pinnedRelease
            if (pinned != null && pinned != release) return blockedResponse()
        }
        // The generation is read before the cache lookup and the fetch, so the later put carries
        // the generation that was current when this request began.
        val generation = cache?.currentGeneration()
        // On a cache hit, the pinRelease result is ignored and the cached body is served either
        // way.
        cache?.get(url)?.let { cached ->
            if (family == OpenFreeMapResourceFamily.TileJson) pinRelease(cached.body)
            return okResponse(cached)
        }
        // A null fetch result becomes a 503 and reports the family's stable failure code.
        val resource = fetch(url, family) ?: return unavailable(family)
        // A fetched TileJSON that names no release, or a release other than the pinned one, is
        // answered 503 and is not cached.
        if (family == OpenFreeMapResourceFamily.TileJson && !pinRelease(resource.body)) {
            return unavailable(family)
        }
        // Nothing is stored when there is no cache or no generation.
        if (cache != null && generation != null) {
            cache.put(url, resource, family.cacheTimeToLiveMillis, generation)
        }
        return okResponse(resource)
    }

    override fun close() {
        // compareAndSet makes close idempotent: only the first call closes the transport, and any
        // failure it raises is swallowed.
        if (closed.compareAndSet(false, true)) {
            runCatching { transport.close() }
        }
    }

    private fun fetch(url: String, family: OpenFreeMapResourceFamily): OpenFreeMapCachedResource? {
        val activeTransport = transport
        // The count rises before the fetch, so refused and failed requests also use up
        // maximumRequests. For example, with a limit of 3, the fourth call returns null without
        // touching the network.
        if (requestCount.incrementAndGet() > limits.maximumRequests) return null
        val response = try {
            // The callback adds each chunk to the shared compressed total and refuses the chunk
            // once the total exceeds maximumTotalCompressedBytes; the addition stays even when the
            // chunk is refused.
            activeTransport.execute(url, family.maximumCompressedBytes) { chunk ->
                compressedBytes.addAndGet(chunk.toLong()) <= limits.maximumTotalCompressedBytes
            }
        } catch (error: IOException) {
            return null
        }
        // If close happened while the fetch was running, the result is discarded.
        if (closed.get() || response.statusCode != 200) return null
        // Parameters are stripped and the case is lowered, so "Application/JSON; charset=utf-8"
        // becomes "application/json". A missing header refuses the resource.
        val contentType = response.header("Content-Type")
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
            ?: return null
        if (contentType !in family.allowedMimeTypes) return null
        val body = try {
            decode(response.body, response.header("Content-Encoding"), family.maximumDecodedBytes)
        } catch (error: IOException) {
            null
        } ?: return null
        if (body.isEmpty()) return null
        // Decoded bytes are charged before the check and stay charged even when the limit is
        // crossed.
        if (decodedBytes.addAndGet(body.size.toLong()) > limits.maximumTotalDecodedBytes) return null
        return OpenFreeMapCachedResource(contentType = contentType, body = body)
    }

    /** Keeps the first release named by the TileJSON; a later TileJSON must name the same one. */
    private fun pinRelease(body: ByteArray): Boolean {
        // Only the first tiles template is examined. Invalid JSON, a missing tiles array or an
        // empty array yields a null template, which is passed on to extractOpenFreeMapRelease.
        val template = runCatching {
            JSONObject(String(body, Charsets.UTF_8)).getJSONArray("tiles").getString(0)
        }.getOrNull()
        val release = extractOpenFreeMapRelease(template) ?: return false
        // The lock makes the check and the set a single step, so two racing TileJSON responses
        // cannot pin different releases.
        synchronized(this) {
            val pinned = pinnedRelease
            if (pinned == null) pinnedRelease = release
            return pinned == null || pinned == release
        }
    }

    private fun unavailable(family: OpenFreeMapResourceFamily): WebResourceResponse {
        onResourceUnavailable(family.stableFailureCode)
        return WebResourceResponse(
            "text/plain",
            "UTF-8",
            503,
            "Unavailable",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0)),
        )
    }

    /** The page fetches these cross-origin, so the answer names the app's asset origin as allowed. */
    private fun okResponse(resource: OpenFreeMapCachedResource): WebResourceResponse =
        WebResourceResponse(
            resource.contentType,
            if (resource.contentType == "application/json") "UTF-8" else null,
            200,
            "OK",
            mapOf(
                "Cache-Control" to "no-store",
                "Access-Control-Allow-Origin" to MAPLIBRE_APP_ASSET_ORIGIN,
                "Vary" to "Origin",
            ),
            ByteArrayInputStream(resource.body),
        )
}

/**
 * Header names are matched case-insensitively, and only the first value of a repeated header is
 * used.
 */
private fun OpenFreeMapHttpResponse.header(name: String): String? =
    headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

/** Identity and gzip are decoded here; any other encoding is refused. */
@Throws(IOException::class)
private fun decode(body: ByteArray, encoding: String?, maximumDecodedBytes: Int): ByteArray? =
    when (encoding?.trim()?.lowercase()) {
        // An identity body larger than maximumDecodedBytes yields null rather than throwing.
        null, "", "identity" -> body.takeIf { it.size <= maximumDecodedBytes }
        "gzip" -> GZIPInputStream(ByteArrayInputStream(body)).use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Stops as soon as the inflated output would pass the cap, so a small gzip body
                // cannot expand beyond maximumDecodedBytes in memory.
                if (output.size() + read > maximumDecodedBytes) return null
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        else -> null
    }

internal fun openFreeMapResourceFamily(rawUrl: String): OpenFreeMapResourceFamily? {
    if (!isAllowedMapLibreOpenFreeMapResource(rawUrl)) return null
    // A URL that fails to parse yields null.
    val path = runCatching { URI(rawUrl).rawPath }.getOrNull() ?: return null
    // The order of these checks matters. The exact path /planet is the TileJSON while /planet/...
    // is a tile, and .json sprites are matched before other sprites: /sprites/x.json gives
    // SpriteJson, /sprites/x.png gives SpritePng.
    return when {
        path == "/planet" -> OpenFreeMapResourceFamily.TileJson
        path.startsWith("/planet/") -> OpenFreeMapResourceFamily.VectorTile
        path.startsWith("/fonts/") -> OpenFreeMapResourceFamily.Glyph
        path.startsWith("/sprites/") && path.endsWith(".json") -> OpenFreeMapResourceFamily.SpriteJson
        path.startsWith("/sprites/") -> OpenFreeMapResourceFamily.SpritePng
        path.startsWith("/natural_earth/") -> OpenFreeMapResourceFamily.NaturalEarth
        else -> null
    }
}

/**
 * Returns the family's name, or null when the URL has no family.
 */
internal fun String.openFreeMapResourceFamilyName(): String? = openFreeMapResourceFamily(this)?.name
