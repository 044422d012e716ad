/*
 * Checks how TiandituMapProtocol decodes messages from the Tianditu page, and what
 * encodeTiandituRouteMapRender produces. Envelopes carry protocolVersion, type, an optional
 * requestId and commandId, a nonce and a payload. decode takes the expected nonce, 7 by default,
 * and each rejection comes with an error code the tests compare. The hello handshake is accepted
 * only through decodeHello. The render encoder's output is fed back through decode, which shows
 * the encoder and decoder agree on the format.
 */
package com.talnovik.triptz.ui.map.tianditu

import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.ui.map.RouteMapMarker
import com.talnovik.triptz.ui.map.RouteMapPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TiandituMapProtocolTest {
    private val point = """{"longitude":120.15,"latitude":30.28,"coordinateReference":"tianditu"}"""

    /**
     * Optional ids are written as JSON strings when given and as the literal null otherwise.
     */
    private fun envelope(type: String, payload: String, nonce: Long = 7, requestId: String? = null, commandId: String? = null): String =
        """{"protocolVersion":1,"type":"$type","requestId":${requestId?.let { "\"$it\"" }},""" +
            """"commandId":${commandId?.let { "\"$it\"" }},"nonce":$nonce,"payload":$payload}"""

    /**
     * Fails with the result's text when the message is not accepted, then returns the decoded
     * message.
     */
    private fun accepted(raw: String, nonce: Long = 7): TiandituMapMessage {
        val result = TiandituMapProtocol.decode(raw, nonce)
        assertTrue(result.toString(), result is TiandituMapDecodeResult.Accepted)
        return (result as TiandituMapDecodeResult.Accepted).message
    }

    /**
     * Casts to Rejected, so the test fails if the message was accepted, and returns the error
     * code.
     */
    private fun rejectedCode(raw: String, nonce: Long = 7): String =
        (TiandituMapProtocol.decode(raw, nonce) as TiandituMapDecodeResult.Rejected).error.code

    @Test
    fun helloIsOnlyAcceptedByTheHandshakeAndBindsItsGeneration() {
        val hello = envelope("hello", """{"client":"tianditu-route-map-h5","protocolVersion":1,"generation":7}""")
        // decodeHello accepts the hello because its generation equals the envelope nonce, both 7.
        val message = (TiandituMapProtocol.decodeHello(hello) as TiandituMapDecodeResult.Accepted).message
        assertEquals(7L, (message.payload as TiandituHelloPayload).generation)
        // Plain decode refuses a hello even when the nonce is right.
        assertEquals("HELLO_REQUIRES_BOOTSTRAP", rejectedCode(hello))
        val mismatched = envelope("hello", """{"client":"h5","protocolVersion":1,"generation":8}""")
        // Generation 8 under nonce 7 is a nonce mismatch, and any type other than hello sent to
        // the handshake is refused.
        assertEquals("NONCE_MISMATCH", (TiandituMapProtocol.decodeHello(mismatched) as TiandituMapDecodeResult.Rejected).error.code)
        assertEquals("EXPECTED_HELLO", (TiandituMapProtocol.decodeHello(envelope("ready", "{}")) as TiandituMapDecodeResult.Rejected).error.code)
    }

    @Test
    fun readyNeedsRequestIdAndCurrentNonce() {
        val ready = envelope("ready", """{"jsApiVersion":"4.0","capabilities":["marker"]}""", requestId = "initialize-7")
        assertEquals("4.0", (accepted(ready).payload as TiandituReadyPayload).jsApiVersion)
        // A ready under an older nonce is rejected but marked retryable.
        val stale = TiandituMapProtocol.decode(ready, 8) as TiandituMapDecodeResult.Rejected
        assertEquals("NONCE_MISMATCH", stale.error.code)
        assertTrue(stale.error.retryable)
        // A ready must carry a request id, and unparsable text is rejected as INVALID_JSON.
        assertEquals("MISSING_REQUEST_ID", rejectedCode(envelope("ready", """{"jsApiVersion":"4.0"}""")))
        assertEquals("INVALID_JSON", rejectedCode("{not json"))
    }

    @Test
    fun mapClickAndCameraIdleFollowTheirRules() {
        val click = accepted(envelope("mapClick", """{"point":$point,"gesture":true}""")).payload as TiandituMapClickPayload
        // The decoded point converts to a RouteMapPoint with its longitude kept.
        assertEquals(120.15, click.point.toRouteMapPoint().longitude, 0.0)
        // A click not flagged as a gesture is rejected as INVALID_FIELD.
        assertEquals("INVALID_FIELD", rejectedCode(envelope("mapClick", """{"point":$point,"gesture":false}""")))

        val bounds = """{"west":120.0,"south":30.0,"east":120.3,"north":30.5,"crossesAntimeridian":false}"""
        val idle = accepted(
            envelope("cameraIdle", """{"center":$point,"zoom":12.0,"mapBound":$bounds,"source":"programmatic","cameraCommandId":"focus-7-1"}"""),
        ).payload as TiandituMapCameraIdlePayload
        // A programmatic cameraIdle keeps its command id; the same event without cameraCommandId
        // is rejected.
        assertEquals("focus-7-1", idle.toRouteMapCameraIdle().cameraCommandId)
        assertEquals(
            "MISSING_COMMAND_ID",
            rejectedCode(envelope("cameraIdle", """{"center":$point,"zoom":12.0,"mapBound":$bounds,"source":"programmatic"}""")),
        )
    }

    @Test
    fun errorAndExternalMapResultScreenTheirText() {
        val error = accepted(
            envelope("error", """{"code":"TILE_LOAD_FAILED","message":"瓦片加载失败","retryable":true}""", requestId = "render-7-1"),
        ).payload as TiandituMapErrorPayload
        assertTrue(error.retryable)
        // This error, with payload code X and a payload requestId that differs from the
        // envelope's, is rejected as INVALID_FIELD.
        assertEquals(
            "INVALID_FIELD",
            rejectedCode(envelope("error", """{"code":"X","message":"m","retryable":false,"requestId":"other"}""", requestId = "render-7-1")),
        )
        val result = accepted(envelope("externalMapResult", """{"provider":"amap","success":true}""")).payload
        assertEquals(TiandituExternalMapResultPayload("amap", true), result)
        // A successful result decodes to its provider and flag, while a failure message containing
        // a URL is rejected as UNSAFE_ERROR_MESSAGE.
        assertEquals(
            "UNSAFE_ERROR_MESSAGE",
            rejectedCode(envelope("externalMapResult", """{"provider":"amap","success":false,"message":"see https://x"}""")),
        )
    }

    @Test
    fun renderEncodingRoundTripsAndRejectsForeignCoordinates() {
        val stop = RouteMapPoint(120.15, 30.28, RouteCoordinateReference.Tianditu)
        val markers = listOf(RouteMapMarker(id = "a", point = stop, title = "西湖"))
        // Encodes with Tianditu coordinates, a focus on the stop, camera command focus-7-1 and
        // nonce 7; Ready holds the encoded message.
        val encoding = encodeTiandituRouteMapRender(markers, listOf(stop), stop, "render-7-1", "focus-7-1", 7)
        val message = accepted((encoding as TiandituRenderEncoding.Ready).encodedMessage)
        assertEquals(TiandituMapMessageType.RENDER, message.type)
        assertEquals("focus-7-1", (message.payload as TiandituRenderPayload).cameraCommand?.id)

        // Switching every coordinate to WGS84 makes the encoder return Rejected instead of a
        // message.
        val wgs = stop.copy(coordinateReference = RouteCoordinateReference.Wgs84)
        val rejected = encodeTiandituRouteMapRender(
            listOf(markers[0].copy(point = wgs)), listOf(wgs), null, "render-7-2", null, 7,
        )
        assertTrue(rejected is TiandituRenderEncoding.Rejected)
    }
}
