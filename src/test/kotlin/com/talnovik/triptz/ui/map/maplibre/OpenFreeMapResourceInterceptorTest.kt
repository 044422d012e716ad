/*
 * Drives OpenFreeMapResourceInterceptor with a fake transport to check which URLs it serves,
 * refuses or reports as failed, and that its cache spares a second fetch. A failure is reported
 * through the callback by a resource family name, and one interceptor and cache are shared by
 * every request in the test.
 */
package com.talnovik.triptz.ui.map.maplibre

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenFreeMapResourceInterceptorTest {
    /**
     * The release named in the TileJSON; tiles under any other release are refused.
     */
    private val release = "20250122_001001_pt"
    private val tileJson = """{"tiles":["https://tiles.openfreemap.org/planet/$release/{z}/{x}/{y}.pbf"]}"""

    /**
     * Records every requested URL and answers 404 for any URL without a canned response.
     */
    private class FakeTransport(val responses: Map<String, OpenFreeMapHttpResponse>) : OpenFreeMapHttpTransport {
        val requested = mutableListOf<String>()
        override fun execute(url: String, maximumCompressedBytes: Int, consumeCompressedBytes: (Int) -> Boolean): OpenFreeMapHttpResponse {
            requested += url
            return responses[url] ?: OpenFreeMapHttpResponse(404, "Not Found", emptyMap(), ByteArray(0))
        }
    }

    private fun ok(type: String, body: String) =
        OpenFreeMapHttpResponse(200, "OK", mapOf("Content-Type" to listOf(type)), body.toByteArray())

    @Test
    fun servesAllowedResourcesPinsTheReleaseAndReportsFailures() {
        val tile = "https://tiles.openfreemap.org/planet/$release/1/0/1.pbf"
        val transport = FakeTransport(
            mapOf(
                MAPLIBRE_OPENFREEMAP_TILEJSON_URL to ok("application/json; charset=utf-8", tileJson),
                tile to ok("application/vnd.mapbox-vector-tile", "tile"),
                "https://tiles.openfreemap.org/sprites/ofm_f384/ofm.json" to ok("text/html", "<html>"),
            ),
        )
        val failures = mutableListOf<String>()
        val cache = OpenFreeMapResourceCache()
        val interceptor = OpenFreeMapResourceInterceptor(transport, cache, { failures += it })

        assertEquals(200, interceptor.intercept(MAPLIBRE_OPENFREEMAP_TILEJSON_URL).statusCode)
        assertEquals("tile", interceptor.intercept(tile).data.readBytes().decodeToString())
        // A different release on the right host gets 403, and so does any other host.
        assertEquals(403, interceptor.intercept("https://tiles.openfreemap.org/planet/20240101_000000_pt/1/0/1.pbf").statusCode)
        assertEquals(403, interceptor.intercept("https://example.org/planet").statusCode)
        // The wrongly typed sprite is answered with 503 and reported once as
        // MAPLIBRE_RESOURCE_SPRITE.
        assertEquals(503, interceptor.intercept("https://tiles.openfreemap.org/sprites/ofm_f384/ofm.json").statusCode)
        assertEquals(listOf("MAPLIBRE_RESOURCE_SPRITE"), failures)

        // A cached tile is served again without another request.
        interceptor.intercept(tile)
        // Only the first intercept of the tile reached the transport.
        assertEquals(1, transport.requested.count { it == tile })
        // The family name is derived from the URL alone.
        assertEquals("TileJson", MAPLIBRE_OPENFREEMAP_TILEJSON_URL.openFreeMapResourceFamilyName())
    }
}
