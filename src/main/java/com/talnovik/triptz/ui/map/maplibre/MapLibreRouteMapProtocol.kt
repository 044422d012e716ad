/*
 * Checks and builds the JSON messages exchanged with the MapLibre page in the WebView, so only
 * well-formed, size-bounded data crosses in either direction. Incoming text first goes through
 * decodeEnvelope, which checks size, parse, depth and version. decodeHello or decodeEvent then
 * checks exact key sets, the type, the requestId form and the nonce before a per-type decoder
 * turns the payload into a MapLibreProtocolEvent. Failed checks return Rejected instead of
 * throwing. The encoders build outgoing initialize and render messages and throw
 * IllegalArgumentException through require when an argument or the final size is out of range.
 * decodeHello accepts a message whose nonce equals its generation, while decodeEvent needs the
 * caller to supply the nonce it expects.
 */
package com.talnovik.triptz.ui.map.maplibre

import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.ui.map.RouteMapBounds
import com.talnovik.triptz.ui.map.RouteMapCameraIdle
import com.talnovik.triptz.ui.map.RouteMapCameraSource
import com.talnovik.triptz.ui.map.RouteMapPoint
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Holds no mutable state; every function works only from its arguments, the constants below and
 * one shared Json configuration.
 */
internal object MapLibreRouteMapProtocol {
    /**
     * Both encoders stamp this value, and decodeEnvelope drops any message whose version field
     * differs.
     */
    const val Version: Int = 1
    /**
     * The limit is in UTF-8 bytes, not characters: 30,000 characters that each take three bytes
     * come to 90,000 bytes and are refused.
     */
    const val MaximumMessageBytes: Int = 64 * 1024
    /**
     * This is 2^53 - 1, the largest integer a JavaScript number holds exactly, so a nonce up to
     * this value passes through the page unchanged.
     */
    const val MaximumSafeInteger: Long = 9_007_199_254_740_991L

    /**
     * The root counts as depth 1 and a primitive counts as one level below its container, so
     * {"payload":{"zoom":1}} has depth 3.
     */
    private const val MaximumJsonDepth: Int = 8
    /**
     * With isLenient false, the parser refuses non-standard input such as unquoted strings. The
     * exact key-set comparisons below are what reject unexpected or missing keys.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = false
        explicitNulls = true
        isLenient = false
    }

    /**
     * Each envelope and payload must have exactly the listed keys, compared with !=, so one
     * missing or extra key rejects the message. A key whose value is JSON null still counts as
     * present.
     */
    private val EnvelopeKeys: Set<String> =
        setOf("version", "type", "requestId", "nonce", "payload")
    private val HelloKeys: Set<String> = setOf("client", "generation", "webgl2Supported")
    private val ReadyKeys: Set<String> = setOf(
        "webgl2",
        "dpr",
        "canvasWidth",
        "canvasHeight",
        "cssWidth",
        "cssHeight",
        "renderedFeatureCount",
        "spriteLoaded",
    )
    private val ErrorKeys: Set<String> = setOf("code", "retryable")
    private val RenderedKeys: Set<String> = setOf("cameraCommandId", "markerCount", "routePointCount")
    private val MapClickKeys: Set<String> = setOf("point", "gesture")
    private val LegalOpenKeys: Set<String> = setOf("url", "gesture")
    /**
     * cameraCommandId must be present even when it is null, and decodeCameraIdle ties it to
     * source.
     */
    private val CameraIdleKeys: Set<String> = setOf("center", "zoom", "mapBound", "source", "cameraCommandId")
    private val PointKeys: Set<String> = setOf("longitude", "latitude", "coordinateReference")
    private val BoundsKeys: Set<String> = setOf("west", "south", "east", "north", "crossesAntimeridian")
    /**
     * matches() needs the whole string, so initialize-7 passes, while initialize-7x and
     * initialize- do not.
     */
    private val InitializeRequestPattern: Regex = Regex("^initialize-\\d+$")
    /**
     * Needs two digit groups, for example render-3-12.
     */
    private val RenderRequestPattern: Regex = Regex("^render-\\d+-\\d+$")
    /**
     * Used for commandId in encodeRender and for cameraCommandId in rendered and cameraIdle
     * payloads, for example camera-2-5.
     */
    private val CommandIdPattern: Regex = Regex("^camera-\\d+-\\d+$")
    /**
     * One upper-case letter followed by up to 63 upper-case letters, digits or underscores, so a
     * code is 1 to 64 characters long and lower case is refused.
     */
    private val ErrorCodePattern: Regex = Regex("^[A-Z][A-Z0-9_]{0,63}$")

    /**
     * Checks the first message from the page, which arrives before the caller has a nonce to
     * compare against. requestId must be JSON null, client must be the fixed page name,
     * webgl2Supported must be a boolean, and nonce and generation must be equal and within
     * 1..MaximumSafeInteger.
     */
    fun decodeHello(raw: String): MapLibreProtocolDecodeResult {
        val root = decodeEnvelope(raw) ?: return MapLibreProtocolDecodeResult.Rejected
        if (
            root.keys != EnvelopeKeys ||
            root.string("type") != "hello" ||
            root["requestId"] !is JsonNull
        ) {
            return MapLibreProtocolDecodeResult.Rejected
        }
        // longOrNull returns null for fractions and non-numbers, so a nonce of 42.5 is rejected
        // here.
        val nonce = root.longField("nonce") ?: return MapLibreProtocolDecodeResult.Rejected
        if (!nonce.isValidNonce()) return MapLibreProtocolDecodeResult.Rejected
        val payload = root["payload"] as? JsonObject ?: return MapLibreProtocolDecodeResult.Rejected
        if (payload.keys != HelloKeys) return MapLibreProtocolDecodeResult.Rejected
        val generation = payload.longField("generation") ?: return MapLibreProtocolDecodeResult.Rejected
        // generation must repeat the envelope nonce: nonce 42 with generation 42 passes, while
        // nonce 42 with generation 41 is rejected.
        if (!generation.isValidNonce() || generation != nonce) {
            return MapLibreProtocolDecodeResult.Rejected
        }
        // Any other client value is rejected, and so is JSON null, which string() turns into null.
        if (payload.string("client") != "maplibre-route-map-h5") {
            return MapLibreProtocolDecodeResult.Rejected
        }
        val webgl2Supported =
            payload.booleanField("webgl2Supported") ?: return MapLibreProtocolDecodeResult.Rejected
        return MapLibreProtocolDecodeResult.Accepted(
            MapLibreProtocolEvent.Hello(
                generation = generation,
                webGl2Supported = webgl2Supported,
            ),
        )
    }

    /**
     * Decodes every message after hello. The type decides both the requestId rule and the payload
     * decoder. A ready message needs an initialize id, a rendered message needs a render id, and
     * an error message may have either. cameraIdle, mapClick and legalOpen need JSON null. An
     * unknown type, including hello, is rejected.
     */
    fun decodeEvent(
        raw: String,
        expectedNonce: Long,
    ): MapLibreProtocolDecodeResult {
        // This is the only range check on the nonce in this path, because the received nonce is
        // only compared for equality. With expectedNonce 0, a message carrying nonce 0 would
        // otherwise pass.
        if (!expectedNonce.isValidNonce()) return MapLibreProtocolDecodeResult.Rejected
        val root = decodeEnvelope(raw) ?: return MapLibreProtocolDecodeResult.Rejected
        if (root.keys != EnvelopeKeys) return MapLibreProtocolDecodeResult.Rejected
        val nonce = root.longField("nonce") ?: return MapLibreProtocolDecodeResult.Rejected
        if (nonce != expectedNonce) return MapLibreProtocolDecodeResult.Rejected
        // Every type needs an object payload, so a payload of null or an array is rejected before
        // the type is even read.
        val payload = root["payload"] as? JsonObject ?: return MapLibreProtocolDecodeResult.Rejected
        val type = root.string("type") ?: return MapLibreProtocolDecodeResult.Rejected
        return when (type) {
            "ready" -> {
                // The key is known to exist from the key-set check, so a JSON null or a non-string
                // here gives null and rejects the message.
                val requestId = root.string("requestId") ?: return MapLibreProtocolDecodeResult.Rejected
                if (!InitializeRequestPattern.matches(requestId)) {
                    MapLibreProtocolDecodeResult.Rejected
                } else {
                    decodeReady(payload, requestId)
                }
            }
            "error" -> {
                val requestId = root.string("requestId") ?: return MapLibreProtocolDecodeResult.Rejected
                // Errors may answer either kind of request: initialize-1 and render-1-4 pass,
                // while camera-1-4 does not.
                if (
                    !InitializeRequestPattern.matches(requestId) &&
                    !RenderRequestPattern.matches(requestId)
                ) {
                    MapLibreProtocolDecodeResult.Rejected
                } else {
                    decodeError(payload, requestId)
                }
            }
            "rendered" -> {
                val requestId = root.string("requestId") ?: return MapLibreProtocolDecodeResult.Rejected
                if (!RenderRequestPattern.matches(requestId)) {
                    MapLibreProtocolDecodeResult.Rejected
                } else {
                    decodeRendered(payload, requestId)
                }
            }
            "cameraIdle" -> {
                // This type must carry requestId as JSON null, and a string, even an empty one, is
                // rejected.
                if (root["requestId"] !is JsonNull) {
                    MapLibreProtocolDecodeResult.Rejected
                } else {
                    decodeCameraIdle(payload)
                }
            }
            "mapClick" -> {
                if (root["requestId"] !is JsonNull) {
                    MapLibreProtocolDecodeResult.Rejected
                } else {
                    decodeMapClick(payload)
                }
            }
            "legalOpen" -> {
                if (root["requestId"] !is JsonNull) {
                    MapLibreProtocolDecodeResult.Rejected
                } else {
                    decodeLegalOpen(payload)
                }
            }
            else -> MapLibreProtocolDecodeResult.Rejected
        }
    }

    /**
     * Builds the initialize message for the page. require throws IllegalArgumentException in four
     * cases: a bad nonce, a requestId not of the initialize-<digits> form, an initialization whose
     * isValid() returns false, or output over MaximumMessageBytes. The payload strings are written
     * as given, and only their total size is limited here.
     */
    fun encodeInitialize(
        nonce: Long,
        requestId: String,
        initialization: MapLibreInitialization,
    ): String {
        require(nonce.isValidNonce())
        require(InitializeRequestPattern.matches(requestId))
        require(initialization.isValid())
        val text = buildJsonObject {
            put("version", Version)
            put("type", "initialize")
            put("requestId", requestId)
            put("nonce", nonce)
            put(
                "payload",
                buildJsonObject {
                    put("mode", initialization.mode.wireValue)
                    put("source", initialization.source.wireValue)
                    put("resourceBaseUrl", initialization.resourceBaseUrl)
                    put("styleVersion", initialization.styleVersion)
                    put("tileSchemaVersion", initialization.tileSchemaVersion)
                    put("attributionText", initialization.attributionText)
                    put("reviewNumber", initialization.reviewNumber)
                    put("termsUrl", initialization.termsUrl)
                    put("privacyPolicyUrl", initialization.privacyPolicyUrl)
                },
            )
        }.toString()
        // Measured after building and in UTF-8 bytes, the same way decodeEnvelope measures
        // incoming text.
        require(text.toByteArray(Charsets.UTF_8).size <= MaximumMessageBytes)
        return text
    }

    /**
     * Builds a render message with the mode, the viewport insets in dp, the markers, the route
     * points, the camera spec and an optional camera command id. This method checks no counts
     * itself, only the total size. decodeRendered accepts at most 128 markers and 256 route points
     * in the reply.
     */
    fun encodeRender(
        nonce: Long,
        requestId: String,
        commandId: String?,
        input: MapLibreRouteRenderInput,
    ): String {
        require(nonce.isValidNonce())
        require(RenderRequestPattern.matches(requestId))
        // Only a non-null id is checked. A null id passes through and is written as JSON null
        // under cameraCommandId.
        commandId?.let { require(CommandIdPattern.matches(it)) }
        val text = buildJsonObject {
            put("version", Version)
            put("type", "render")
            put("requestId", requestId)
            put("nonce", nonce)
            put(
                "payload",
                buildJsonObject {
                    put("mode", input.mode.wireValue)
                    put(
                        "viewportInsetsDp",
                        buildJsonObject {
                            put("top", input.viewportInsetsDp.top)
                            put("right", input.viewportInsetsDp.right)
                            put("bottom", input.viewportInsetsDp.bottom)
                            put("left", input.viewportInsetsDp.left)
                        },
                    )
                    // Markers and route points keep the order of the input lists.
                    put("markers", buildJsonArray {
                        input.markers.forEach { marker ->
                            add(
                                buildJsonObject {
                                    put("id", marker.id)
                                    put("title", marker.title)
                                    put("subtitle", marker.subtitle)
                                    put("selected", marker.selected)
                                    put("point", marker.point.toJson())
                                },
                            )
                        }
                    })
                    put("routePoints", buildJsonArray {
                        input.routePoints.forEach { add(it.toJson()) }
                    })
                    put("camera", input.camera.toJson())
                    put("cameraCommandId", commandId)
                },
            )
        }.toString()
        // A long marker or route list makes this throw rather than return text the page would
        // exceed limits on.
        require(text.toByteArray(Charsets.UTF_8).size <= MaximumMessageBytes)
        return text
    }

    /**
     * Accepts the page's readiness report only when all of these hold: webgl2 and spriteLoaded are
     * true, dpr is in 1.0..8.0, every size is finite and positive, at least one feature was
     * rendered, and the canvas size matches the CSS size times dpr.
     */
    private fun decodeReady(
        payload: JsonObject,
        requestId: String,
    ): MapLibreProtocolDecodeResult {
        if (payload.keys != ReadyKeys) return MapLibreProtocolDecodeResult.Rejected
        // != true rejects false and also a non-boolean value, where booleanField returns null.
        if (payload.booleanField("webgl2") != true) return MapLibreProtocolDecodeResult.Rejected
        val devicePixelRatio =
            payload.doubleField("dpr") ?: return MapLibreProtocolDecodeResult.Rejected
        // Both ends are inclusive, so dpr 1.0 and 8.0 pass, while 0.75 is rejected.
        if (!devicePixelRatio.isFinite() || devicePixelRatio !in 1.0..8.0) {
            return MapLibreProtocolDecodeResult.Rejected
        }
        val canvasWidth =
            payload.intField("canvasWidth") ?: return MapLibreProtocolDecodeResult.Rejected
        if (canvasWidth <= 0) return MapLibreProtocolDecodeResult.Rejected
        val canvasHeight =
            payload.intField("canvasHeight") ?: return MapLibreProtocolDecodeResult.Rejected
        if (canvasHeight <= 0) return MapLibreProtocolDecodeResult.Rejected
        val cssWidth =
            payload.doubleField("cssWidth") ?: return MapLibreProtocolDecodeResult.Rejected
        if (!cssWidth.isFinite() || cssWidth <= 0.0) return MapLibreProtocolDecodeResult.Rejected
        val cssHeight =
            payload.doubleField("cssHeight") ?: return MapLibreProtocolDecodeResult.Rejected
        if (!cssHeight.isFinite() || cssHeight <= 0.0) return MapLibreProtocolDecodeResult.Rejected
        val renderedFeatureCount =
            payload.intField("renderedFeatureCount") ?: return MapLibreProtocolDecodeResult.Rejected
        if (renderedFeatureCount <= 0) return MapLibreProtocolDecodeResult.Rejected
        if (payload.booleanField("spriteLoaded") != true) return MapLibreProtocolDecodeResult.Rejected
        // Each canvas side may differ from CSS size × dpr by at most 1.0. With cssWidth 400.0 and
        // dpr 2.5 the expected width is 1000, so canvasWidth 1001 passes and 1002 is rejected.
        if (
            kotlin.math.abs(canvasWidth.toDouble() - cssWidth * devicePixelRatio) > 1.0 ||
            kotlin.math.abs(canvasHeight.toDouble() - cssHeight * devicePixelRatio) > 1.0
        ) {
            return MapLibreProtocolDecodeResult.Rejected
        }
        return MapLibreProtocolDecodeResult.Accepted(
            MapLibreProtocolEvent.Ready(
                requestId = requestId,
                dpr = devicePixelRatio,
                canvasWidth = canvasWidth,
                canvasHeight = canvasHeight,
                cssWidth = cssWidth,
                cssHeight = cssHeight,
                renderedFeatureCount = renderedFeatureCount,
            ),
        )
    }

    /**
     * Keeps only the code and the retryable flag. A lower-case code such as tile_failed, or an
     * empty code, fails ErrorCodePattern.
     */
    private fun decodeError(
        payload: JsonObject,
        requestId: String,
    ): MapLibreProtocolDecodeResult {
        if (payload.keys != ErrorKeys) return MapLibreProtocolDecodeResult.Rejected
        val code = payload.string("code") ?: return MapLibreProtocolDecodeResult.Rejected
        if (!ErrorCodePattern.matches(code)) return MapLibreProtocolDecodeResult.Rejected
        val retryable =
            payload.booleanField("retryable") ?: return MapLibreProtocolDecodeResult.Rejected
        return MapLibreProtocolDecodeResult.Accepted(
            MapLibreProtocolEvent.Error(requestId = requestId, code = code, retryable = retryable),
        )
    }

    /**
     * Accepts the report that a render request finished. Both counts are inclusive ranges, so 128
     * markers pass and 129 are rejected. cameraCommandId must be JSON null or a
     * camera-<digits>-<digits> string.
     */
    private fun decodeRendered(
        payload: JsonObject,
        requestId: String,
    ): MapLibreProtocolDecodeResult {
        if (payload.keys != RenderedKeys) return MapLibreProtocolDecodeResult.Rejected
        val markerCount =
            payload.intField("markerCount") ?: return MapLibreProtocolDecodeResult.Rejected
        if (markerCount !in 0..128) {
            return MapLibreProtocolDecodeResult.Rejected
        }
        val routePointCount =
            payload.intField("routePointCount") ?: return MapLibreProtocolDecodeResult.Rejected
        if (routePointCount !in 0..256) {
            return MapLibreProtocolDecodeResult.Rejected
        }
        // A JSON null means no command, and an array or object is rejected. Any other primitive is
        // judged by its text, so the number 5 fails the pattern.
        val commandIdElement = payload["cameraCommandId"]
        val commandId =
            when {
                commandIdElement is JsonNull -> null
                commandIdElement !is JsonPrimitive -> {
                    return MapLibreProtocolDecodeResult.Rejected
                }
                else -> (commandIdElement.contentOrNull ?: return MapLibreProtocolDecodeResult.Rejected).also { value ->
                    if (!CommandIdPattern.matches(value)) {
                        return MapLibreProtocolDecodeResult.Rejected
                    }
                }
            }
        return MapLibreProtocolDecodeResult.Accepted(
            MapLibreProtocolEvent.Rendered(
                requestId = requestId,
                cameraCommandId = commandId,
                markerCount = markerCount,
                routePointCount = routePointCount,
            ),
        )
    }

    /**
     * A click is accepted only when gesture is exactly true and point passes toWgs84Point. A false
     * or non-boolean gesture is rejected.
     */
    private fun decodeMapClick(payload: JsonObject): MapLibreProtocolDecodeResult {
        if (payload.keys != MapClickKeys || payload.booleanField("gesture") != true) {
            return MapLibreProtocolDecodeResult.Rejected
        }
        val point = payload.objectValue("point")
            ?.toWgs84Point()
            ?: return MapLibreProtocolDecodeResult.Rejected
        return MapLibreProtocolDecodeResult.Accepted(MapLibreProtocolEvent.MapClick(point))
    }

    private fun decodeLegalOpen(payload: JsonObject): MapLibreProtocolDecodeResult {
        if (payload.keys != LegalOpenKeys || payload.booleanField("gesture") != true) {
            return MapLibreProtocolDecodeResult.Rejected
        }
        val url = payload.string("url") ?: return MapLibreProtocolDecodeResult.Rejected
        if (
            url.length !in 1..512 ||
            !url.startsWith("https://") ||
            url.any { it.isISOControl() }
        ) {
            return MapLibreProtocolDecodeResult.Rejected
        }
        return MapLibreProtocolDecodeResult.Accepted(MapLibreProtocolEvent.LegalOpen(url))
    }

    /**
     * Turns a camera-idle report into RouteMapCameraIdle. center must be a WGS84 point, zoom must
     * be finite in 0.0..22.0 and mapBound must be consistent bounds. source must be user or
     * programmatic, and cameraCommandId must be null or a camera command id.
     */
    private fun decodeCameraIdle(payload: JsonObject): MapLibreProtocolDecodeResult {
        if (payload.keys != CameraIdleKeys) return MapLibreProtocolDecodeResult.Rejected
        val center = payload.objectValue("center")
            ?.toWgs84Point()
            ?: return MapLibreProtocolDecodeResult.Rejected
        val zoom = payload.doubleField("zoom") ?: return MapLibreProtocolDecodeResult.Rejected
        if (!zoom.isFinite() || zoom !in 0.0..22.0) return MapLibreProtocolDecodeResult.Rejected
        val bound = payload.objectValue("mapBound")
            ?.toBounds()
            ?: return MapLibreProtocolDecodeResult.Rejected
        // Only these two exact strings are accepted, so "User" or a null source is rejected.
        val source = when (payload.string("source")) {
            "user" -> RouteMapCameraSource.User
            "programmatic" -> RouteMapCameraSource.Programmatic
            else -> return MapLibreProtocolDecodeResult.Rejected
        }
        val commandIdElement = payload["cameraCommandId"]
        val commandId =
            when {
                commandIdElement is JsonNull -> null
                commandIdElement !is JsonPrimitive -> {
                    return MapLibreProtocolDecodeResult.Rejected
                }
                else -> (commandIdElement.contentOrNull ?: return MapLibreProtocolDecodeResult.Rejected).also { value ->
                    if (!CommandIdPattern.matches(value)) {
                        return MapLibreProtocolDecodeResult.Rejected
                    }
                }
            }
        // Enforce causality in the decoder: programmatic callbacks correlate to a sent
        // command, and user callbacks can never impersonate that correlation.
        if ((source == RouteMapCameraSource.Programmatic) != (commandId != null)) {
            return MapLibreProtocolDecodeResult.Rejected
        }
        return MapLibreProtocolDecodeResult.Accepted(
            MapLibreProtocolEvent.CameraIdle(
                RouteMapCameraIdle(
                    center = center,
                    zoom = zoom,
                    mapBound = bound,
                    source = source,
                    cameraCommandId = commandId,
                ),
            ),
        )
    }

    /**
     * Runs first for every incoming message and returns null on any failure. It checks the UTF-8
     * size, then the strict parse, the nesting depth, that the root is an object, and the exact
     * version. Size comes first so oversized text is never parsed, and depth is measured before
     * any decoder walks the tree.
     */
    private fun decodeEnvelope(raw: String): JsonObject? {
        if (raw.toByteArray(Charsets.UTF_8).size > MaximumMessageBytes) return null
        // runCatching turns parse exceptions into null, so malformed text becomes Rejected at the
        // callers.
        val element = runCatching { json.parseToJsonElement(raw) }.getOrNull() ?: return null
        if (jsonDepth(element) > MaximumJsonDepth) return null
        // jsonObject throws for a root that is an array or a primitive, such as [1] or "x", and
        // runCatching maps that to null as well.
        val root = runCatching { element.jsonObject }.getOrNull() ?: return null
        // version must be an integer literal, so 1.0, a string that is not a number, or JSON null
        // is rejected.
        val version = root.intField("version") ?: return null
        if (version != Version) return null
        return root
    }

    /**
     * Walks the tree breadth-first with an explicit queue, so measuring uses no recursion. Every
     * element is visited, and the largest depth is returned. The root is 1 and each child is one
     * more than its container, so {"a":[1]} gives 3.
     */
    private fun jsonDepth(root: JsonElement): Int {
        var deepest = 0
        val pending = ArrayDeque<Pair<JsonElement, Int>>()
        pending.add(root to 1)
        while (pending.isNotEmpty()) {
            val (element, depth) = pending.removeFirst()
            deepest = maxOf(deepest, depth)
            when (element) {
                is JsonObject -> element.values.forEach { pending.add(it to depth + 1) }
                is JsonArray -> element.forEach { pending.add(it to depth + 1) }
                is JsonPrimitive -> Unit
            }
        }
        return deepest
    }

    /**
     * Each accessor returns null when the key is absent, when the value is an object or array, or
     * when the text does not convert. contentOrNull also maps JSON null to null.
     */
    private fun JsonObject.string(name: String): String? =
        (this[name] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.longField(name: String): Long? =
        (this[name] as? JsonPrimitive)?.longOrNull

    private fun JsonObject.intField(name: String): Int? =
        (this[name] as? JsonPrimitive)?.intOrNull

    private fun JsonObject.doubleField(name: String): Double? =
        (this[name] as? JsonPrimitive)?.doubleOrNull

    private fun JsonObject.booleanField(name: String): Boolean? =
        (this[name] as? JsonPrimitive)?.booleanOrNull

    /**
     * Returns null for an absent key and for any non-object value, including JSON null.
     */
    private fun JsonObject.objectValue(name: String): JsonObject? =
        this[name] as? JsonObject

    /**
     * Needs exactly the three point keys, and the reference must equal the Wgs84 wire value.
     * Longitude is allowed in -180..180 inclusive and latitude in ±85.051129 inclusive, so
     * latitude 85.06 is rejected.
     */
    private fun JsonObject.toWgs84Point(): RouteMapPoint? {
        if (keys != PointKeys) return null
        if (string("coordinateReference") != RouteCoordinateReference.Wgs84.wireValue) return null
        val longitude = doubleField("longitude") ?: return null
        if (!longitude.isFinite() || longitude !in -180.0..180.0) return null
        val latitude = doubleField("latitude") ?: return null
        if (!latitude.isFinite() || latitude !in -85.051129..85.051129) {
            return null
        }
        return RouteMapPoint(longitude, latitude, RouteCoordinateReference.Wgs84)
    }

    /**
     * Every edge must be finite and within the same ranges as a point, and south must not exceed
     * north. crossesAntimeridian must agree with the order of west and east. West 170 with east
     * -170 is valid only when the flag is true, and west -10 with east 10 only when it is false.
     * West equal to east is valid only when the flag is false.
     */
    private fun JsonObject.toBounds(): RouteMapBounds? {
        if (keys != BoundsKeys) return null
        val west = doubleField("west") ?: return null
        if (!west.isFinite() || west !in -180.0..180.0) return null
        val south = doubleField("south") ?: return null
        if (!south.isFinite() || south !in -85.051129..85.051129) return null
        val east = doubleField("east") ?: return null
        if (!east.isFinite() || east !in -180.0..180.0) return null
        val north = doubleField("north") ?: return null
        if (!north.isFinite() || north !in -85.051129..85.051129) return null
        val crossesAntimeridian =
            booleanField("crossesAntimeridian") ?: return null
        if (south > north) return null
        if (!crossesAntimeridian && west > east) return null
        if (crossesAntimeridian && west <= east) return null
        return RouteMapBounds(west, south, east, north, crossesAntimeridian)
    }

    /**
     * Writes the same three keys toWgs84Point reads, though decoding accepts only the Wgs84
     * reference.
     */
    private fun RouteMapPoint.toJson(): JsonObject = buildJsonObject {
        put("longitude", longitude)
        put("latitude", latitude)
        put("coordinateReference", coordinateReference.wireValue)
    }

    /**
     * Both kinds write all four keys kind, target, zoom and bounds, with JSON null for the unused
     * ones, so the page always receives the same shape.
     */
    private fun MapLibreCameraSpec.toJson(): JsonObject = buildJsonObject {
        when (this@toJson) {
            is MapLibreCameraSpec.Focus -> {
                put("kind", "focus")
                put("target", target.toJson())
                put("zoom", zoom)
                put("bounds", JsonNull)
            }

            is MapLibreCameraSpec.FitBounds -> {
                put("kind", "fitBounds")
                put("target", JsonNull)
                put("zoom", JsonNull)
                put(
                    "bounds",
                    buildJsonObject {
                        put("west", bounds.west)
                        put("south", bounds.south)
                        put("east", bounds.east)
                        put("north", bounds.north)
                        put("crossesAntimeridian", bounds.crossesAntimeridian)
                    },
                )
            }
        }
    }

    /**
     * The range is inclusive: 1 and 9,007,199,254,740,991 pass, while 0, negatives and
     * 9,007,199,254,740,992 fail.
     */
    private fun Long.isValidNonce(): Boolean = this >= 1L && this <= MaximumSafeInteger

}
