/*
 * Exercises the host side of the MapLibre WebView page in three areas. First,
 * MapLibreAssetPathHandler serves the packaged page, vendor files and styles with the right MIME
 * types and headers. Second, every URL named in the packaged OpenFreeMap style passes
 * isAllowedMapLibreOpenFreeMapResource. Third, MapLibreRouteMapProtocol encodes initialize and
 * render and decodes the page's events. The content security policy is built once and handed to
 * the asset handler, so the page header can be compared with it exactly. Messages are tied
 * together by nonce 40001 and by ids: a rendered event acknowledges a render only when its request
 * id, camera command id and counts match what was sent.
 */
package com.talnovik.triptz.ui.map.maplibre

import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.ui.map.RouteMapMarker
import com.talnovik.triptz.ui.map.RouteMapMode
import com.talnovik.triptz.ui.map.RouteMapPoint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The packaged MapLibre page as the WebView gets it, and the host side of initialize, render and rendered. */
@RunWith(RobolectricTestRunner::class)
class MapLibrePageTest {
    /**
     * Built for the OpenFreeMap source; the !! makes the test fail at once if the builder returns
     * null for this pair.
     */
    private val csp = buildMapLibreContentSecurityPolicy(MAPLIBRE_OPENFREEMAP_BASE_URL, MapLibreInitializationSource.OpenFreeMap)!!
    /**
     * Uses the real application context, so the handler reads the assets packaged with the app
     * under test.
     */
    private val assets = MapLibreAssetPathHandler(ApplicationProvider.getApplicationContext(), csp)
    /**
     * A Production-mode initialization built from the OpenFreeMap constants; its source is what
     * the initialize payload is expected to name.
     */
    private val openFreeMap = MapLibreInitialization(
        MapLibreInitializationMode.Production, MapLibreInitializationSource.OpenFreeMap, MAPLIBRE_OPENFREEMAP_BASE_URL,
        MAPLIBRE_OPENFREEMAP_STYLE_VERSION, MAPLIBRE_OPENFREEMAP_SCHEMA_VERSION, MAPLIBRE_OPENFREEMAP_ATTRIBUTION, null,
        MAPLIBRE_OPENFREEMAP_TERMS_URL, MAPLIBRE_OPENFREEMAP_PRIVACY_URL,
    )

    @Test
    fun pageAndInstalledVendorFilesAreServedWithTheirTypesAndPolicy() {
        val page = assets.handle("index.html")!!
        assertEquals("text/html", page.mimeType)
        // The page carries exactly the built policy and is marked no-store, so it is fetched again
        // on every load.
        assertEquals(csp, page.responseHeaders["Content-Security-Policy"])
        assertEquals("no-store", page.responseHeaders["Cache-Control"])
        val vendor = assets.handle("vendor/maplibre-gl.mjs")!!
        assertEquals("text/javascript", vendor.mimeType)
        // Vendor files are marked immutable instead. The setWorkerUrl check confirms that real
        // module content is served, not an empty body.
        assertTrue(vendor.responseHeaders["Cache-Control"]!!.contains("immutable"))
        assertTrue(vendor.data.readBytes().decodeToString().contains("setWorkerUrl"))
        assertEquals("text/css", assets.handle("vendor/maplibre-gl.css")!!.mimeType)
        assertEquals("application/json", assets.handle("styles/manifest.json")!!.mimeType)
        // Files that are not installed get null, and a query string is not stripped, so
        // route-map.mjs?v=2 gets no response either.
        assertNull(assets.handle("vendor/maplibre-gl-dev.mjs"))
        assertNull(assets.handle("route-map.mjs?v=2"))
    }

    @Test
    fun openFreeMapStyleOnlyNamesResourcesTheWebViewLetsThrough() {
        // Parses the style as served, then checks each URL template MapLibre would expand against
        // the same allow rule.
        val style = JSONObject(assets.handle("styles/triptz-openfreemap-liberty-v1.json")!!.data.readBytes().decodeToString())
        val sources = style.getJSONObject("sources")
        assertTrue(isAllowedMapLibreOpenFreeMapResource(sources.getJSONObject("openmaptiles").getString("url")))
        val raster = sources.getJSONObject("ne2_shaded").getJSONArray("tiles").getString(0)
        // Templates are filled with concrete values, here tile 3/6/3, because the rule is checked
        // on real request URLs.
        assertTrue(isAllowedMapLibreOpenFreeMapResource(raster.replace("{z}/{x}/{y}", "3/6/3")))
        // MapLibre requests the sprite with a suffix such as @2x.png, so the base sprite URL is
        // checked in that form.
        assertTrue(isAllowedMapLibreOpenFreeMapResource(style.getString("sprite") + "@2x.png"))
        val glyphs = style.getString("glyphs").replace("{fontstack}", "Noto%20Sans%20Regular").replace("{range}", "256-511")
        assertTrue(isAllowedMapLibreOpenFreeMapResource(glyphs))
    }

    @Test
    fun messagesThePageSentInABrowserAreAccepted() {
        // Sent by route-map.mjs in headless Chromium against the OpenFreeMap stand-in, after initialize-4001 with nonce 40001.
        val ready = """{"version":1,"type":"ready","requestId":"initialize-4001","nonce":40001,"payload":{"webgl2":true,""" +
            """"dpr":1,"canvasWidth":500,"canvasHeight":557,"cssWidth":500,"cssHeight":557,"renderedFeatureCount":2,"spriteLoaded":true}}"""
        val idle = """{"version":1,"type":"cameraIdle","requestId":null,"nonce":40001,"payload":{"center":{"longitude":120.1551,""" +
            """"latitude":30.2741,"coordinateReference":"wgs84"},"zoom":9,"mapBound":{"west":119.81177724609068,""" +
            """"south":29.883725635786973,"east":120.49842275390262,"north":30.544727680882232,"crossesAntimeridian":false},""" +
            """"source":"programmatic","cameraCommandId":"camera-4001-1"}}"""
        // Decodes against nonce 40001; if the message is rejected, the cast fails the test.
        fun event(raw: String) = (MapLibreRouteMapProtocol.decodeEvent(raw, 40_001) as MapLibreProtocolDecodeResult.Accepted).event
        assertEquals(2, (event(ready) as MapLibreProtocolEvent.Ready).renderedFeatureCount)
        assertEquals("camera-4001-1", (event(idle) as MapLibreProtocolEvent.CameraIdle).value.cameraCommandId)
    }

    @Test
    fun initializeCarriesThePinnedSourceAndRenderedMustMatchTheRender() {
        // The initialize message carries the nonce it was given and the source name openfreemap.
        val initialize = JSONObject(MapLibreRouteMapProtocol.encodeInitialize(40_001, "initialize-4001", openFreeMap))
        assertEquals(40_001L, initialize.getLong("nonce"))
        assertEquals("openfreemap", initialize.getJSONObject("payload").getString("source"))
        assertTrue(initialize.getJSONObject("payload").isNull("reviewNumber"))

        val stop = RouteMapPoint(102.71, 25.04, RouteCoordinateReference.Wgs84)
        // One marker and a two-point route, so a matching acknowledgement must report markerCount
        // 1 and routePointCount 2.
        val input = MapLibreRouteRenderInput(
            markers = listOf(RouteMapMarker(id = "a", point = stop, title = "翠湖")),
            routePoints = listOf(stop, stop.copy(latitude = 25.05)),
            viewportInsetsDp = MapLibreViewportInsetsDp(0, 0, 120, 0),
            mode = RouteMapMode.Preview,
            camera = MapLibreCameraSpec.Focus(stop, 15.0),
            cameraRequestToken = 1,
        )
        // The camera command id is passed separately and copied into the payload, where the
        // rendered and cameraIdle events echo it back.
        val render = JSONObject(MapLibreRouteMapProtocol.encodeRender(40_001, "render-4001-1", "camera-4001-1", input))
        assertEquals("camera-4001-1", render.getJSONObject("payload").getString("cameraCommandId"))

        // Builds a rendered acknowledgement for render-4001-1 with a chosen marker count and a
        // fixed routePointCount of 2.
        fun rendered(markerCount: Int) = (
            MapLibreRouteMapProtocol.decodeEvent(
                """{"version":1,"type":"rendered","requestId":"render-4001-1","nonce":40001,""" +
                    """"payload":{"cameraCommandId":"camera-4001-1","markerCount":$markerCount,"routePointCount":2}}""",
                40_001,
            ) as MapLibreProtocolDecodeResult.Accepted
            ).event as MapLibreProtocolEvent.Rendered
        // A match needs the request id, camera command id and counts to agree. An ack reporting 2
        // markers against one sent marker fails, and so does a check against render-4001-2.
        assertTrue(mapLibreRenderAckMatches("render-4001-1", input, "camera-4001-1", rendered(1)))
        assertEquals(false, mapLibreRenderAckMatches("render-4001-1", input, "camera-4001-1", rendered(2)))
        assertEquals(false, mapLibreRenderAckMatches("render-4001-2", input, "camera-4001-1", rendered(1)))
    }
}
