/*
 * Converts typed map messages to and from a JSON envelope and checks every field against fixed
 * limits before a message is sent or accepted. Outgoing messages go through encode, which
 * validates, serializes the payload to a JSON object, wraps it in the envelope and enforces the 64
 * KiB byte cap. Incoming text takes one of two paths: decodeHello during the handshake, which
 * accepts only hello, and decode afterwards, which requires an exact nonce and rejects hello. Both
 * run decodeInternal, which checks size and depth, decodes the envelope and the per-type payload,
 * then runs validate. Decoding returns rejections as results, while encoding throws
 * TiandituMapProtocolException.
 */
package com.talnovik.triptz.ui.map.tianditu

import com.talnovik.triptz.core.map.external.ExternalMapProvider
import com.talnovik.triptz.core.map.external.ExternalMapUriFactory
import java.util.ArrayDeque
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object TiandituMapProtocol {
    /**
     * The envelope version and the hello payload's own protocolVersion must both equal this value.
     */
    const val PROTOCOL_VERSION: Int = 1
    /**
     * 65,536 bytes, counted on the UTF-8 encoding rather than on characters; a Chinese character
     * takes three bytes, so 30,000 of them (90,000 bytes) fail the check.
     */
    const val MAX_MESSAGE_BYTES: Int = 64 * 1024
    /**
     * Depth counts the root as 1 and includes leaf values: envelope 1, payload 2, markers array 3,
     * marker object 4, point object 5, longitude 6.
     */
    const val MAX_JSON_DEPTH: Int = 8
    /**
     * Checked against the list size before any marker is validated.
     */
    const val MAX_MARKER_COUNT: Int = 128
    const val MAX_POINT_COUNT: Int = 256
    /**
     * Character limit applied by validateString to most strings; it also serves as the count limit
     * for ready capabilities.
     */
    const val MAX_STRING_LENGTH: Int = 256
    const val MAX_DESCRIPTION_LENGTH: Int = 512
    const val MAX_COMMAND_ID_LENGTH: Int = 64
    const val MAX_REQUEST_ID_LENGTH: Int = 64
    /**
     * Zoom bounds are inclusive, so both 1.0 and 22.0 pass validateZoom.
     */
    const val MIN_ZOOM: Double = 1.0
    const val MAX_ZOOM: Double = 22.0
    /**
     * 2^53 − 1, the largest integer a double holds exactly; nonces and hello generations must lie
     * in 1..this value.
     */
    const val MAX_SAFE_INTEGER: Long = 9_007_199_254_740_991L

    /**
     * Accepted for markers, polyline points, clicks and camera-idle centres, all of which go
     * through validatePoint.
     */
    private val ALLOWED_COORDINATE_REFERENCES = setOf("tianditu")
    /**
     * Accepted for the initialize centre and camera-command targets, which also allow "wgs84".
     */
    private val INITIAL_CAMERA_COORDINATE_REFERENCES = setOf("tianditu", "wgs84")
    private val unsafeErrorMessagePattern = Regex("(?i)(api[_-]?key|access[_-]?token|refresh[_-]?token|https?://|[?&](tk|key|token)=)")

    /**
     * Unknown keys in the envelope or payload throw during decoding and become INVALID_SCHEMA.
     * Non-lenient parsing rejects unquoted keys and strings. With explicitNulls off, nulls are
     * left out on encode and missing nullable fields decode as null. Default values are always
     * written.
     */
    private val json = Json {
        ignoreUnknownKeys = false
        explicitNulls = false
        isLenient = false
        encodeDefaults = true
    }

    /**
     * Validates with no expected nonce, so any nonce in range passes. Any failure is thrown,
     * including the size check, which can only run after serialization.
     */
    fun encode(message: TiandituMapMessage): String {
        validate(message)?.let { throw TiandituMapProtocolException(it) }
        // The payload becomes a JsonObject first, so the envelope carries it as generic JSON
        // whatever its concrete class.
        val payload = encodePayload(message.payload)
        val raw = json.encodeToString(
            TiandituMapWireEnvelope.serializer(),
            TiandituMapWireEnvelope(
                protocolVersion = message.protocolVersion,
                type = message.type.wireValue,
                requestId = message.requestId,
                commandId = message.commandId,
                nonce = message.nonce,
                payload = payload,
            ),
        )
        // The byte size is known only after the whole envelope is built; the thrown error keeps
        // the message's requestId.
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_MESSAGE_BYTES) {
            throw TiandituMapProtocolException(
                TiandituMapProtocolError(
                    code = "PAYLOAD_TOO_LARGE",
                    message = "消息超过 64 KiB 限制",
                    requestId = message.requestId,
                ),
            )
        }
        return raw
    }

    /**
     * For messages after the handshake: the envelope nonce must equal expectedNonce exactly, and a
     * hello is rejected with HELLO_REQUIRES_BOOTSTRAP.
     */
    fun decode(raw: String, expectedNonce: Long): TiandituMapDecodeResult = decodeInternal(
        raw = raw,
        expectedNonce = expectedNonce,
        expectHello = false,
    )

    /**
     * For the handshake: only hello is accepted, any nonce in range passes, and validateHello then
     * ties the generation to that nonce.
     */
    fun decodeHello(raw: String): TiandituMapDecodeResult = decodeInternal(
        raw = raw,
        expectedNonce = null,
        expectHello = true,
    )

    private fun decodeInternal(
        raw: String,
        expectedNonce: Long?,
        expectHello: Boolean,
    ): TiandituMapDecodeResult {
        // A null expectedNonce means the handshake path and is not checked here. 0, negatives or
        // values above MAX_SAFE_INTEGER reject the call before the text is looked at.
        val invalidExpectedNonce = expectedNonce?.let { it <= 0 || it > MAX_SAFE_INTEGER } ?: false
        if (invalidExpectedNonce) {
            return TiandituMapDecodeResult.Rejected(
                TiandituMapProtocolError(
                    code = "INVALID_NONCE",
                    message = "expectedNonce 必须为正数",
                ),
            )
        }
        // The size limit is enforced before parsing, so oversized text is never parsed.
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_MESSAGE_BYTES) {
            return TiandituMapDecodeResult.Rejected(
                TiandituMapProtocolError(
                    code = "PAYLOAD_TOO_LARGE",
                    message = "消息超过 64 KiB 限制",
                ),
            )
        }

        // Parse failures from either exception type map to INVALID_JSON with no requestId, because
        // no envelope has been read yet.
        val jsonElement = try {
            json.parseToJsonElement(raw)
        } catch (_: SerializationException) {
            return TiandituMapDecodeResult.Rejected(
                TiandituMapProtocolError(
                    code = "INVALID_JSON",
                    message = "消息不是合法 JSON",
                ),
            )
        } catch (_: IllegalArgumentException) {
            return TiandituMapDecodeResult.Rejected(
                TiandituMapProtocolError(
                    code = "INVALID_JSON",
                    message = "消息不是合法 JSON",
                ),
            )
        }
        // Runs on the parsed tree before any typed decoding, so too-deep input never reaches the
        // serializers.
        if (exceedsMaxDepth(jsonElement)) {
            return TiandituMapDecodeResult.Rejected(
                TiandituMapProtocolError(
                    code = "JSON_TOO_DEEP",
                    message = "JSON 嵌套深度超过限制",
                ),
            )
        }

        // Missing fields, unknown keys and wrong types inside this block throw and are reported as
        // INVALID_SCHEMA without a requestId.
        return try {
            val wire = json.decodeFromJsonElement(TiandituMapWireEnvelope.serializer(), jsonElement)
            // Version is checked before type, so an unknown type under a wrong version reports
            // UNSUPPORTED_VERSION.
            if (wire.protocolVersion != PROTOCOL_VERSION) {
                return TiandituMapDecodeResult.Rejected(
                    TiandituMapProtocolError(
                        code = "UNSUPPORTED_VERSION",
                        message = "不支持的协议版本",
                        requestId = wire.requestId,
                    ),
                )
            }
            // A null result here means the wire string names no known type.
            val type = TiandituMapMessageType.fromWireValue(wire.type)
                ?: return TiandituMapDecodeResult.Rejected(
                    TiandituMapProtocolError(
                        code = "UNSUPPORTED_TYPE",
                        message = "不支持的消息类型",
                        requestId = wire.requestId,
                    ),
                )
            // Together with the next check, this keeps hello out of decode and everything except
            // hello out of decodeHello.
            if (expectHello && type != TiandituMapMessageType.HELLO) {
                return TiandituMapDecodeResult.Rejected(
                    TiandituMapProtocolError(
                        code = "EXPECTED_HELLO",
                        message = "握手阶段只接受 hello",
                        requestId = wire.requestId,
                    ),
                )
            }
            if (!expectHello && type == TiandituMapMessageType.HELLO) {
                return TiandituMapDecodeResult.Rejected(
                    TiandituMapProtocolError(
                        code = "HELLO_REQUIRES_BOOTSTRAP",
                        message = "hello 必须通过握手解码器接收",
                        requestId = wire.requestId,
                    ),
                )
            }
            // The serializer is chosen from the envelope type, so a payload shaped for another
            // type fails here as INVALID_SCHEMA.
            val payload = decodePayload(type, wire.payload)
            val message = TiandituMapMessage(
                protocolVersion = wire.protocolVersion,
                type = type,
                payload = payload,
                requestId = wire.requestId,
                commandId = wire.commandId,
                nonce = wire.nonce,
            )
            // Decoding alone does not enforce ranges, identifiers or nonce rules; this final check
            // does, and its error becomes the rejection.
            validate(message, expectedNonce)?.let { TiandituMapDecodeResult.Rejected(it) }
                ?: TiandituMapDecodeResult.Accepted(message)
        } catch (_: SerializationException) {
            TiandituMapDecodeResult.Rejected(
                TiandituMapProtocolError(
                    code = "INVALID_SCHEMA",
                    message = "消息结构不合法",
                ),
            )
        } catch (_: IllegalArgumentException) {
            TiandituMapDecodeResult.Rejected(
                TiandituMapProtocolError(
                    code = "INVALID_SCHEMA",
                    message = "消息结构不合法",
                ),
            )
        }
    }

    /**
     * Checks run in a fixed order and the first failure is returned: version, type/payload match,
     * requestId, commandId, nonce range, nonce match, then payload rules. Payload errors get the
     * envelope requestId through withRequestId.
     */
    fun validate(message: TiandituMapMessage, expectedNonce: Long? = null): TiandituMapProtocolError? {
        if (message.protocolVersion != PROTOCOL_VERSION) {
            return protocolError(
                code = "UNSUPPORTED_VERSION",
                message = "不支持的协议版本",
                requestId = message.requestId,
            )
        }
        // Decoding already picks the payload class from the type, so this catches mismatches only
        // in messages built in code before encode.
        if (!isPayloadCompatible(message.type, message.payload)) {
            return protocolError(
                code = "INVALID_SCHEMA",
                message = "消息类型与 payload 不匹配",
                requestId = message.requestId,
            )
        }
        // Identifiers are optional, but when present they must be non-blank and at most 64
        // characters.
        validateIdentifier(message.requestId, MAX_REQUEST_ID_LENGTH, "requestId")?.let {
            return withRequestId(it, message.requestId)
        }
        validateIdentifier(message.commandId, MAX_COMMAND_ID_LENGTH, "commandId")?.let {
            return withRequestId(it, message.requestId)
        }
        // Every message needs a nonce, whatever the envelope type allows.
        if (message.nonce == null || message.nonce <= 0 || message.nonce > MAX_SAFE_INTEGER) {
            return protocolError("INVALID_NONCE", "nonce 必须为正数", requestId = message.requestId)
        }
        // Marked retryable; for example, expecting 7 and receiving 6 gives a retryable
        // NONCE_MISMATCH.
        if (expectedNonce != null && message.nonce != expectedNonce) {
            return protocolError(
                code = "NONCE_MISMATCH",
                message = "消息 nonce 已过期",
                requestId = message.requestId,
                retryable = true,
            )
        }
        return validatePayload(message)?.let { withRequestId(it, message.requestId) }
    }

    /**
     * The screen runs on the full message before it is truncated. A match throws with code and
     * message replaced but requestId kept by copy. A code longer than 256 characters passes here
     * but makes encode throw STRING_TOO_LONG.
     */
    fun encodeError(error: TiandituMapProtocolError, nonce: Long): String {
        if (unsafeErrorMessagePattern.containsMatchIn(error.code) ||
            unsafeErrorMessagePattern.containsMatchIn(error.message)
        ) {
            throw TiandituMapProtocolException(
                error.copy(
                    code = "UNSAFE_ERROR_MESSAGE",
                    message = "错误信息包含受保护内容",
                    retryable = false,
                ),
            )
        }
        // The same requestId goes on the envelope and the payload, which validateError requires;
        // the 512-character take keeps the message within its length limit.
        return encode(
            TiandituMapMessage(
                type = TiandituMapMessageType.ERROR,
                payload = TiandituMapErrorPayload(
                    code = error.code,
                    message = error.message.take(MAX_DESCRIPTION_LENGTH),
                    retryable = error.retryable,
                    requestId = error.requestId,
                ),
                requestId = error.requestId,
                nonce = nonce,
            ),
        )
    }

    /**
     * The when is exhaustive over payload classes, so a new payload class needs a branch here, in
     * decodePayload, validatePayload and isPayloadCompatible.
     */
    private fun encodePayload(payload: TiandituMapPayload) = when (payload) {
        is TiandituInitializePayload -> json.encodeToJsonElement(TiandituInitializePayload.serializer(), payload)
        is TiandituRenderPayload -> json.encodeToJsonElement(TiandituRenderPayload.serializer(), payload)
        is TiandituCancelPayload -> json.encodeToJsonElement(TiandituCancelPayload.serializer(), payload)
        is TiandituReadyPayload -> json.encodeToJsonElement(TiandituReadyPayload.serializer(), payload)
        is TiandituMapClickPayload -> json.encodeToJsonElement(TiandituMapClickPayload.serializer(), payload)
        is TiandituMapCameraIdlePayload -> json.encodeToJsonElement(TiandituMapCameraIdlePayload.serializer(), payload)
        is TiandituExternalMapResultPayload -> json.encodeToJsonElement(TiandituExternalMapResultPayload.serializer(), payload)
        is TiandituHelloPayload -> json.encodeToJsonElement(TiandituHelloPayload.serializer(), payload)
        is TiandituMapErrorPayload -> json.encodeToJsonElement(TiandituMapErrorPayload.serializer(), payload)
    }.jsonObject

    /**
     * Each type maps to exactly one payload serializer; these throw on unknown keys or missing
     * fields, which decodeInternal reports as INVALID_SCHEMA.
     */
    private fun decodePayload(type: TiandituMapMessageType, payload: kotlinx.serialization.json.JsonObject): TiandituMapPayload =
        when (type) {
        TiandituMapMessageType.INITIALIZE -> json.decodeFromJsonElement(TiandituInitializePayload.serializer(), payload)
        TiandituMapMessageType.RENDER -> json.decodeFromJsonElement(TiandituRenderPayload.serializer(), payload)
        TiandituMapMessageType.CANCEL -> json.decodeFromJsonElement(TiandituCancelPayload.serializer(), payload)
        TiandituMapMessageType.READY -> json.decodeFromJsonElement(TiandituReadyPayload.serializer(), payload)
        TiandituMapMessageType.MAP_CLICK -> json.decodeFromJsonElement(TiandituMapClickPayload.serializer(), payload)
        TiandituMapMessageType.CAMERA_IDLE -> json.decodeFromJsonElement(TiandituMapCameraIdlePayload.serializer(), payload)
        TiandituMapMessageType.EXTERNAL_MAP_RESULT -> json.decodeFromJsonElement(TiandituExternalMapResultPayload.serializer(), payload)
        TiandituMapMessageType.HELLO -> json.decodeFromJsonElement(TiandituHelloPayload.serializer(), payload)
        TiandituMapMessageType.ERROR -> json.decodeFromJsonElement(TiandituMapErrorPayload.serializer(), payload)
    }

    /**
     * Only the payload's own rules run here; envelope fields have already been checked by
     * validate.
     */
    private fun validatePayload(message: TiandituMapMessage): TiandituMapProtocolError? = when (message.payload) {
        is TiandituInitializePayload -> validateInitialize(message.payload)
        is TiandituRenderPayload -> validateRender(message, message.payload)
        is TiandituCancelPayload -> validateCancel(message.payload)
        is TiandituReadyPayload -> validateReady(message, message.payload)
        is TiandituMapClickPayload -> validateMapClick(message.payload)
        is TiandituMapCameraIdlePayload -> validateCameraIdle(message.payload)
        is TiandituExternalMapResultPayload -> validateExternalMapResult(message.payload)
        is TiandituHelloPayload -> validateHello(message, message.payload)
        is TiandituMapErrorPayload -> validateError(message, message.payload)
    }

    private fun isPayloadCompatible(type: TiandituMapMessageType, payload: TiandituMapPayload): Boolean =
        when (type) {
            TiandituMapMessageType.INITIALIZE -> payload is TiandituInitializePayload
            TiandituMapMessageType.RENDER -> payload is TiandituRenderPayload
            TiandituMapMessageType.CANCEL -> payload is TiandituCancelPayload
            TiandituMapMessageType.READY -> payload is TiandituReadyPayload
            TiandituMapMessageType.MAP_CLICK -> payload is TiandituMapClickPayload
            TiandituMapMessageType.CAMERA_IDLE -> payload is TiandituMapCameraIdlePayload
            TiandituMapMessageType.EXTERNAL_MAP_RESULT -> payload is TiandituExternalMapResultPayload
            TiandituMapMessageType.HELLO -> payload is TiandituHelloPayload
            TiandituMapMessageType.ERROR -> payload is TiandituMapErrorPayload
        }

    /**
     * The payload carries its own version, which must also equal PROTOCOL_VERSION. The generation
     * must be in range and equal the envelope nonce: nonce 3 with generation 3 passes, and
     * generation 4 gives NONCE_MISMATCH, which unlike the envelope check is not retryable.
     */
    private fun validateHello(message: TiandituMapMessage, payload: TiandituHelloPayload): TiandituMapProtocolError? {
        validateString(payload.client, MAX_STRING_LENGTH, "hello.client", required = true)?.let { return it }
        if (payload.protocolVersion != PROTOCOL_VERSION) {
            return protocolError("UNSUPPORTED_VERSION", "hello protocolVersion 不支持")
        }
        if (payload.generation <= 0 || payload.generation > MAX_SAFE_INTEGER) {
            return protocolError("INVALID_NONCE", "hello generation 必须为正数")
        }
        if (payload.generation != message.nonce) {
            return protocolError("NONCE_MISMATCH", "hello generation 与 nonce 不一致")
        }
        return null
    }

    /**
     * mode is matched case-sensitively against "preview" and "picker". apiKey must be non-blank
     * and at most 256 characters. The remaining checks run in order and the first error wins.
     */
    private fun validateInitialize(payload: TiandituInitializePayload): TiandituMapProtocolError? {
        validateString(payload.mode, MAX_STRING_LENGTH, "mode", required = true)?.let { return it }
        if (payload.mode != "preview" && payload.mode != "picker") {
            return protocolError("INVALID_FIELD", "mode 不合法")
        }
        validateString(payload.apiKey, MAX_STRING_LENGTH, "apiKey", required = true)?.let { return it }
        validateInitialCameraCenter(payload.center)?.let { return it }
        validateZoom(payload.zoom)?.let { return it }
        validateInsets(payload.viewportInsetsDp)?.let { return it }
        validateInstalledMapCapabilities(payload.installedMapCapabilities)?.let { return it }
        validateExternalMapUris(payload.externalMapUris)?.let { return it }
        return null
    }

    /**
     * The size cap equals the number of distinct provider wire names; with three providers, four
     * entries give TOO_MANY_ITEMS even if they repeat. Duplicates or unknown names give
     * INVALID_FIELD, and an empty list passes.
     */
    private fun validateInstalledMapCapabilities(values: List<String>): TiandituMapProtocolError? {
        val supported = ExternalMapProvider.entries.mapTo(mutableSetOf()) { it.wireName }
        if (values.size > supported.size) {
            return protocolError("TOO_MANY_ITEMS", "installedMapCapabilities 数量超过限制")
        }
        if (values.size != values.distinct().size || values.any { it !in supported }) {
            return protocolError("INVALID_FIELD", "installedMapCapabilities 不合法")
        }
        return null
    }

    /**
     * Each URI must parse through ExternalMapUriFactory, and no two may resolve to the same
     * provider.
     */
    private fun validateExternalMapUris(values: List<String>): TiandituMapProtocolError? {
        if (values.size > ExternalMapProvider.entries.size) {
            return protocolError("TOO_MANY_ITEMS", "externalMapUris 数量超过限制")
        }
        val providers = mutableSetOf<ExternalMapProvider>()
        for (value in values) {
            val parsed = ExternalMapUriFactory.parseAndValidate(value)
                ?: return protocolError("INVALID_FIELD", "externalMapUris 包含无效 URI")
            if (!providers.add(parsed.provider)) {
                return protocolError("INVALID_FIELD", "externalMapUris 包含重复 Provider")
            }
        }
        return null
    }

    /**
     * Counts are checked before items, so an oversized list is rejected without checking its
     * entries. The returns inside forEach and let are inlined, so they leave this function on the
     * first invalid item.
     */
    private fun validateRender(message: TiandituMapMessage, payload: TiandituRenderPayload): TiandituMapProtocolError? {
        if (payload.markers.size > MAX_MARKER_COUNT) return protocolError("TOO_MANY_MARKERS", "marker 数量超过限制")
        if (payload.polyline.size > MAX_POINT_COUNT) return protocolError("TOO_MANY_POINTS", "polyline 点数超过限制")
        payload.markers.forEach { marker -> validateMarker(marker)?.let { return it } }
        payload.polyline.forEach { point -> validatePoint(point)?.let { return it } }
        payload.viewportInsetsDp?.let { insets -> validateInsets(insets)?.let { return it } }
        // With a camera command, the envelope commandId must be non-blank and equal command.id;
        // "c1" against "c2" gives COMMAND_ID_MISMATCH. The let ends on a statement and yields
        // Unit, so run executes only when there is no command; the envelope commandId must then be
        // null.
        payload.cameraCommand?.let { command ->
            validateCameraCommand(command)?.let { return it }
            if (message.commandId.isNullOrBlank()) {
                return protocolError("MISSING_COMMAND_ID", "cameraCommand 缺少信封 commandId")
            }
            if (message.commandId != command.id) {
                return protocolError("COMMAND_ID_MISMATCH", "commandId 不匹配")
            }
        } ?: run {
            if (message.commandId != null) {
                return protocolError("INVALID_FIELD", "无相机命令时不得携带 commandId")
            }
        }
        return null
    }

    private fun validateCancel(payload: TiandituCancelPayload): TiandituMapProtocolError? {
        // A blank non-null requestId is rejected here first, so the check below sees only null or
        // non-blank.
        validateIdentifier(payload.requestId, MAX_REQUEST_ID_LENGTH, "cancel.requestId")?.let { return it }
        // Exactly one of requestId and all must be given.
        if (!payload.requestId.isNullOrBlank() == payload.all) {
            // requestId "r1" with all false passes. Null requestId with all false fails, and so
            // does "r1" with all true.
            return protocolError("INVALID_FIELD", "cancel 必须指定 requestId 或 all")
        }
        return null
    }

    /**
     * Ready must echo a request, so the envelope requestId is required. Capabilities may hold up
     * to 256 entries of up to 256 characters each; blank entries pass because they are not
     * required.
     */
    private fun validateReady(message: TiandituMapMessage, payload: TiandituReadyPayload): TiandituMapProtocolError? {
        if (message.requestId.isNullOrBlank()) {
            return protocolError("MISSING_REQUEST_ID", "ready 缺少 requestId")
        }
        validateString(payload.jsApiVersion, MAX_STRING_LENGTH, "jsApiVersion", required = true)?.let { return it }
        validateStringList(payload.capabilities, MAX_STRING_LENGTH, "capabilities")?.let { return it }
        return null
    }

    /**
     * validatePoint lets a null point through; only the gesture flag is mandatory.
     */
    private fun validateMapClick(payload: TiandituMapClickPayload): TiandituMapProtocolError? {
        validatePoint(payload.point)?.let { return it }
        if (!payload.gesture) return protocolError("INVALID_FIELD", "mapClick 必须来自手势")
        return null
    }

    /**
     * The centre goes through validatePoint, so only the "tianditu" reference is accepted. source
     * must be exactly "user" or "programmatic". Only programmatic idles must name the command;
     * blank ids are already rejected above, so the null-or-blank check catches a missing id.
     */
    private fun validateCameraIdle(payload: TiandituMapCameraIdlePayload): TiandituMapProtocolError? {
        validatePoint(payload.center)?.let { return it }
        validateZoom(payload.zoom)?.let { return it }
        validateBounds(payload.mapBound)?.let { return it }
        if (payload.source != "user" && payload.source != "programmatic") {
            return protocolError("INVALID_FIELD", "cameraIdle source 不合法")
        }
        validateIdentifier(payload.cameraCommandId, MAX_COMMAND_ID_LENGTH, "cameraCommandId")?.let { return it }
        if (payload.source == "programmatic" && payload.cameraCommandId.isNullOrBlank()) {
            return protocolError("MISSING_COMMAND_ID", "programmatic cameraIdle 缺少 commandId")
        }
        return null
    }

    /**
     * provider is checked only for presence and length; the optional message is limited to 512
     * characters and screened with the same pattern as errors.
     */
    private fun validateExternalMapResult(payload: TiandituExternalMapResultPayload): TiandituMapProtocolError? {
        validateString(payload.provider, MAX_STRING_LENGTH, "provider", required = true)?.let { return it }
        validateString(payload.message, MAX_DESCRIPTION_LENGTH, "message")?.let { return it }
        if (payload.message?.contains(unsafeErrorMessagePattern) == true) {
            return protocolError("UNSAFE_ERROR_MESSAGE", "结果信息包含受保护内容")
        }
        return null
    }

    /**
     * A payload requestId, when present, must equal the envelope's; a null payload requestId
     * passes with any envelope value. Inbound errors get the same pattern screen as encodeError.
     */
    private fun validateError(message: TiandituMapMessage, payload: TiandituMapErrorPayload): TiandituMapProtocolError? {
        validateString(payload.code, MAX_STRING_LENGTH, "error.code", required = true)?.let { return it }
        validateString(payload.message, MAX_DESCRIPTION_LENGTH, "error.message", required = true)?.let { return it }
        validateIdentifier(payload.requestId, MAX_REQUEST_ID_LENGTH, "error.requestId")?.let { return it }
        if (payload.requestId != null && payload.requestId != message.requestId) {
            return protocolError("INVALID_FIELD", "error.requestId 与信封 requestId 不一致")
        }
        if (unsafeErrorMessagePattern.containsMatchIn(payload.code) ||
            unsafeErrorMessagePattern.containsMatchIn(payload.message)
        ) {
            return protocolError("UNSAFE_ERROR_MESSAGE", "错误信息包含受保护内容")
        }
        return null
    }

    /**
     * Marker ids use the 256-character string limit rather than the 64-character identifier limit.
     * The subtitle is optional, and a null point passes.
     */
    private fun validateMarker(marker: TiandituMapMarker): TiandituMapProtocolError? {
        validateIdentifier(marker.id, MAX_STRING_LENGTH, "marker.id", required = true)?.let { return it }
        validateString(marker.title, MAX_STRING_LENGTH, "marker.title", required = true)?.let { return it }
        validateString(marker.subtitle, MAX_DESCRIPTION_LENGTH, "marker.subtitle")?.let { return it }
        return validatePoint(marker.point)
    }

    /**
     * "focus" is the only kind accepted. Zoom may be omitted, and the target allows the
     * initial-camera reference set.
     */
    private fun validateCameraCommand(command: TiandituCameraCommand): TiandituMapProtocolError? {
        validateIdentifier(command.id, MAX_COMMAND_ID_LENGTH, "cameraCommand.id", required = true)?.let { return it }
        validateString(command.kind, MAX_STRING_LENGTH, "cameraCommand.kind", required = true)?.let { return it }
        if (command.kind != "focus") return protocolError("INVALID_FIELD", "cameraCommand.kind 不合法")
        validateCameraTarget(command.target)?.let { return it }
        validateZoom(command.zoom)?.let { return it }
        return null
    }

    /**
     * The reference must already be trimmed and lowercase: "WGS84" and " wgs84" both fail, while
     * "wgs84" passes.
     */
    private fun validateCameraTarget(target: TiandituCameraTarget): TiandituMapProtocolError? {
        if (!target.longitude.isFinite() || target.longitude !in -180.0..180.0) {
            return protocolError("INVALID_COORDINATE", "cameraTarget.longitude 超出范围")
        }
        if (!target.latitude.isFinite() || target.latitude !in -90.0..90.0) {
            return protocolError("INVALID_COORDINATE", "cameraTarget.latitude 超出范围")
        }
        validateString(target.coordinateReference, MAX_STRING_LENGTH, "cameraTarget.coordinateReference", required = true)?.let { return it }
        val normalized = target.coordinateReference.trim().lowercase()
        if (target.coordinateReference != normalized || normalized !in INITIAL_CAMERA_COORDINATE_REFERENCES) {
            return protocolError("INVALID_COORDINATE_REFERENCE", "cameraTarget.coordinateReference 不支持")
        }
        return null
    }

    /**
     * Ranges are inclusive, so 180.0 and -90.0 pass, and isFinite rejects NaN and infinities.
     * Format and support errors differ: "Tianditu" fails as badly formatted, while "wgs84" fails
     * as unsupported.
     */
    private fun validatePoint(point: TiandituMapPoint?): TiandituMapProtocolError? {
        if (point == null) return null
        if (!point.longitude.isFinite() || point.longitude !in -180.0..180.0) {
            return protocolError("INVALID_COORDINATE", "longitude 超出范围")
        }
        if (!point.latitude.isFinite() || point.latitude !in -90.0..90.0) {
            return protocolError("INVALID_COORDINATE", "latitude 超出范围")
        }
        validateString(point.coordinateReference, MAX_STRING_LENGTH, "coordinateReference", required = true)?.let { return it }
        val normalized = point.coordinateReference.trim().lowercase()
        if (point.coordinateReference != normalized) {
            return protocolError("INVALID_COORDINATE_REFERENCE", "coordinateReference 格式不合法")
        }
        if (normalized !in ALLOWED_COORDINATE_REFERENCES) {
            return protocolError("INVALID_COORDINATE_REFERENCE", "coordinateReference 不支持")
        }
        return null
    }

    /**
     * A null centre passes. It otherwise follows the camera-target rules, including the "wgs84"
     * allowance.
     */
    private fun validateInitialCameraCenter(center: TiandituInitialCameraCenter?): TiandituMapProtocolError? {
        if (center == null) return null
        if (!center.longitude.isFinite() || center.longitude !in -180.0..180.0) {
            return protocolError("INVALID_COORDINATE", "initialCenter.longitude 超出范围")
        }
        if (!center.latitude.isFinite() || center.latitude !in -90.0..90.0) {
            return protocolError("INVALID_COORDINATE", "initialCenter.latitude 超出范围")
        }
        validateString(center.coordinateReference, MAX_STRING_LENGTH, "initialCenter.coordinateReference", required = true)?.let { return it }
        val normalized = center.coordinateReference.trim().lowercase()
        if (center.coordinateReference != normalized || normalized !in INITIAL_CAMERA_COORDINATE_REFERENCES) {
            return protocolError("INVALID_COORDINATE_REFERENCE", "initialCenter.coordinateReference 不支持")
        }
        return null
    }

    /**
     * Edges must be finite and in range, with south no greater than north. A bound crossing 180°
     * needs west > east (west 170, east -170). Otherwise it needs west ≤ east, so a zero-width box
     * with west == east passes.
     */
    private fun validateBounds(bounds: TiandituMapBounds): TiandituMapProtocolError? {
        if (!listOf(bounds.west, bounds.east).all { it.isFinite() && it in -180.0..180.0 } ||
            !listOf(bounds.south, bounds.north).all { it.isFinite() && it in -90.0..90.0 }
        ) {
            return protocolError("INVALID_BOUNDS", "mapBound 坐标超出范围")
        }
        if (bounds.south > bounds.north) {
            return protocolError("INVALID_BOUNDS", "mapBound 南北边界不合法")
        }
        if (bounds.crossesAntimeridian) {
            if (bounds.west <= bounds.east) {
                return protocolError("INVALID_BOUNDS", "跨 180 度时 west 必须大于 east")
            }
        } else if (bounds.west > bounds.east) {
            return protocolError("INVALID_BOUNDS", "非跨界 mapBound 的 west 不得大于 east")
        }
        return null
    }

    /**
     * Each side must be within 0..4096 inclusive; the first bad side ends the check.
     */
    private fun validateInsets(insets: TiandituViewportInsetsDp): TiandituMapProtocolError? {
        listOf(insets.top, insets.right, insets.bottom, insets.left).forEach { value ->
            if (value !in 0..4096) {
                return protocolError("INVALID_FIELD", "viewportInsetsDp 超出范围")
            }
        }
        return null
    }

    /**
     * Null means no zoom was given and passes; NaN fails the isFinite test.
     */
    private fun validateZoom(zoom: Double?): TiandituMapProtocolError? {
        if (zoom != null && (!zoom.isFinite() || zoom !in MIN_ZOOM..MAX_ZOOM)) {
            return protocolError("INVALID_FIELD", "zoom 超出范围")
        }
        return null
    }

    /**
     * maxCount caps the number of entries, while each entry is capped separately at
     * MAX_STRING_LENGTH characters.
     */
    private fun validateStringList(values: List<String>, maxCount: Int, field: String): TiandituMapProtocolError? {
        if (values.size > maxCount) return protocolError("TOO_MANY_ITEMS", "$field 数量超过限制")
        values.forEach { value -> validateString(value, MAX_STRING_LENGTH, field)?.let { return it } }
        return null
    }

    /**
     * Blank values are rejected on both paths: optional ones here (including ""), and required
     * ones in validateString, which also rejects null.
     */
    private fun validateIdentifier(
        value: String?,
        maxLength: Int,
        field: String,
        required: Boolean = false,
    ): TiandituMapProtocolError? {
        if (!required && value != null && value.isBlank()) {
            return protocolError("MISSING_FIELD", "$field 不能为空")
        }
        return validateString(value, maxLength, field, required = required)
    }

    /**
     * Length is counted in UTF-16 chars, not bytes. A blank optional string passes.
     */
    private fun validateString(value: String?, maxLength: Int, field: String, required: Boolean = false): TiandituMapProtocolError? {
        if (value == null) {
            return if (required) protocolError("MISSING_FIELD", "$field 不能为空") else null
        }
        if (required && value.isBlank()) {
            return protocolError("MISSING_FIELD", "$field 不能为空")
        }
        if (value.length > maxLength) {
            return protocolError("STRING_TOO_LONG", "$field 超过长度限制")
        }
        return null
    }

    /**
     * The constructor is called positionally, so the order code, message, retryable, requestId
     * must match its parameters.
     */
    private fun protocolError(
        code: String,
        message: String,
        requestId: String? = null,
        retryable: Boolean = false,
    ): TiandituMapProtocolError = TiandituMapProtocolError(code, message, retryable, requestId)

    /**
     * Replaces the inner error's requestId with the envelope's. A payload error with null, under
     * envelope "r1", becomes a copy carrying "r1"; it is copied only when the two differ.
     */
    private fun withRequestId(
        error: TiandituMapProtocolError,
        requestId: String?,
    ): TiandituMapProtocolError = if (error.requestId == requestId) error else error.copy(requestId = requestId)

    /**
     * Walks the tree depth-first with an explicit stack and stops at the first element past the
     * limit. Leaf values count as a level, so eight nested objects are accepted only if the
     * innermost is empty; a value inside it sits at depth 9 and fails.
     */
    private fun exceedsMaxDepth(element: JsonElement): Boolean {
        val stack = ArrayDeque<Pair<JsonElement, Int>>()
        stack.addLast(element to 1)
        while (stack.isNotEmpty()) {
            val (current, depth) = stack.removeLast()
            if (depth > MAX_JSON_DEPTH) return true
            when (current) {
                is JsonObject -> current.values.forEach { stack.addLast(it to depth + 1) }
                is JsonArray -> current.forEach { stack.addLast(it to depth + 1) }
                else -> Unit
            }
        }
        return false
    }
}
