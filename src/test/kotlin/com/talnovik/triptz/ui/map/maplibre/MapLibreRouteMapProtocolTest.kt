/*
 * Checks MapLibreRouteMapProtocol's rules for decoding messages from the MapLibre page, with an
 * accepted and a rejected case for each rule. Every message uses one envelope of version, type,
 * request id, nonce and payload. decodeEvent is given the nonce the host expects, 5 by default,
 * and a rejection shows up here as a null event.
 */
package com.talnovik.triptz.ui.map.maplibre

import com.talnovik.triptz.ui.map.RouteMapCameraSource
import org.junit.Assert.assertEquals
import org.junit.Test

class MapLibreRouteMapProtocolTest {
    private val point = """{"longitude":102.71,"latitude":25.04,"coordinateReference":"wgs84"}"""
    private val bounds = """{"west":102.6,"south":24.9,"east":102.8,"north":25.1,"crossesAntimeridian":false}"""

    /**
     * requestId is written as a JSON string when given and as the literal null otherwise.
     */
    private fun envelope(type: String, payload: String, nonce: Long = 5, requestId: String? = null): String =
        """{"version":1,"type":"$type","requestId":${requestId?.let { "\"$it\"" }},"nonce":$nonce,"payload":$payload}"""

    /**
     * Returns null for any result that is not Accepted, so rejection can be asserted as null.
     */
    private fun event(raw: String, nonce: Long = 5): MapLibreProtocolEvent? =
        (MapLibreRouteMapProtocol.decodeEvent(raw, nonce) as? MapLibreProtocolDecodeResult.Accepted)?.event

    @Test
    fun helloMustEchoItsGenerationAsNonce() {
        // decodeHello takes no expected nonce: the payload generation must equal the envelope
        // nonce, 5 and 5 here, and generation 6 is rejected.
        val hello = envelope("hello", """{"client":"maplibre-route-map-h5","generation":5,"webgl2Supported":true}""")
        assertEquals(
            MapLibreProtocolDecodeResult.Accepted(MapLibreProtocolEvent.Hello(5, true)),
            MapLibreRouteMapProtocol.decodeHello(hello),
        )
        val mismatched = envelope("hello", """{"client":"maplibre-route-map-h5","generation":6,"webgl2Supported":true}""")
        assertEquals(MapLibreProtocolDecodeResult.Rejected, MapLibreRouteMapProtocol.decodeHello(mismatched))
    }

    @Test
    fun readyAndErrorAnswerRequestsOfTheCurrentNonce() {
        val ready = envelope(
            "ready",
            """{"webgl2":true,"dpr":2.0,"canvasWidth":720,"canvasHeight":1280,"cssWidth":360.0,""" +
                """"cssHeight":640.0,"renderedFeatureCount":3,"spriteLoaded":true}""",
            requestId = "initialize-5",
        )
        assertEquals(3, (event(ready) as MapLibreProtocolEvent.Ready).renderedFeatureCount)
        // The same ready is rejected under nonce 6. canvasWidth 720 equals cssWidth 360.0 times
        // dpr 2.0; changing it to 700 also gets the event rejected.
        assertEquals(null, event(ready, nonce = 6))
        assertEquals(null, event(ready.replace("\"canvasWidth\":720", "\"canvasWidth\":700")))

        val error = envelope("error", """{"code":"WEBGL_CONTEXT_LOST","retryable":false}""", requestId = "render-5-1")
        assertEquals(MapLibreProtocolEvent.Error("render-5-1", "WEBGL_CONTEXT_LOST", false), event(error))
        // An error code in lowercase is rejected; WEBGL_CONTEXT_LOST is accepted.
        assertEquals(null, event(error.replace("WEBGL_CONTEXT_LOST", "lowercase")))
    }

    @Test
    fun userEventsNeedGesturesAndProgrammaticCameraNeedsItsCommand() {
        // A map click is accepted only when it is flagged as a gesture.
        val click = event(envelope("mapClick", """{"point":$point,"gesture":true}""")) as MapLibreProtocolEvent.MapClick
        assertEquals(25.04, click.point.latitude, 0.0)
        assertEquals(null, event(envelope("mapClick", """{"point":$point,"gesture":false}""")))

        // A user camera move needs no command id, but a programmatic cameraIdle without
        // cameraCommandId is rejected.
        val idle = event(
            envelope("cameraIdle", """{"center":$point,"zoom":11.0,"mapBound":$bounds,"source":"user","cameraCommandId":null}"""),
        ) as MapLibreProtocolEvent.CameraIdle
        assertEquals(RouteMapCameraSource.User, idle.value.source)
        assertEquals(
            null,
            event(envelope("cameraIdle", """{"center":$point,"zoom":11.0,"mapBound":$bounds,"source":"programmatic","cameraCommandId":null}""")),
        )

        // The https legal link is accepted; the http one is rejected.
        val legal = event(envelope("legalOpen", """{"url":"https://openfreemap.org/tos/","gesture":true}"""))
        assertEquals(MapLibreProtocolEvent.LegalOpen("https://openfreemap.org/tos/"), legal)
        assertEquals(null, event(envelope("legalOpen", """{"url":"http://openfreemap.org/","gesture":true}""")))
    }
}
