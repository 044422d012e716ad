/*
 * Validates place search, nearby and reverse requests, sends them through the injected API, and
 * checks every response before returning it. Each public method validates or canonicalizes its
 * request and runs the call through callPlaceApi. callPlaceApi unwraps the HTTP and envelope
 * layers and maps transport and decoding failures to RouteMapPlaceException codes. A validatedFor
 * overload then ties the response to the request id and paging and checks each item. Failed HTTP
 * responses are decoded from a size-capped, strict error envelope, and only status and error-code
 * pairs from a fixed table become specific codes; everything else becomes InvalidResponse.
 */
package com.talnovik.triptz.core.map.place

import com.talnovik.triptz.core.network.ApiResponse
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import retrofit2.Response

/**
 * Map-place client. Validates the complete wire boundary before a value can enter
 * domain state and never translates stable backend codes using localized server messages.
 */
class RouteMapPlaceRepository(
    private val api: RouteMapPlaceApi,
    private val maxPageSize: Int = DefaultMaxPageSize,
    private val maxResponseItems: Int = DefaultMaxResponseItems
) : RouteMapPlaceService {
    override suspend fun search(request: RouteMapPlaceSearchRequest): RouteMapPlaceSearchResponse {
        // Search normalizes first and validates the normalized copy, so the checks, the wire
        // request and the later response comparison all see the same values.
        val canonical = request.normalized()
        validateSearchRequest(canonical)
        return callPlaceApi(canonical.requestId) { api.search(canonical) }.validatedFor(canonical)
    }

    override suspend fun nearby(request: RouteMapPlaceNearbyRequest): RouteMapPlaceNearbyResponse {
        // Unlike search, the raw coordinates are validated before being quantized to seven
        // decimals; the quantized copy is what is sent and what the response is checked against.
        validateNearbyRequest(request)
        val canonical = request.copy(
            longitude = request.longitude.quantizeSevenDecimals(),
            latitude = request.latitude.quantizeSevenDecimals()
        )
        return callPlaceApi(canonical.requestId) { api.nearby(canonical) }.validatedFor(canonical)
    }

    override suspend fun reverse(request: RouteMapPlaceReverseRequest): RouteMapPlaceReverseResponse {
        validateReverseRequest(request)
        val canonical = request.copy(
            longitude = request.longitude.quantizeSevenDecimals(),
            latitude = request.latitude.quantizeSevenDecimals()
        )
        // Only the request id is passed on: a reverse response must hold exactly one item on page
        // 1, whatever the request contained.
        return callPlaceApi(canonical.requestId) { api.reverse(canonical) }
            .validatedFor(canonical.requestId)
    }

    private fun validateSearchRequest(request: RouteMapPlaceSearchRequest) {
        request.requestId.requireRequestId()
        if (request.query.length !in 1..MaxQueryLength) invalid("搜索词长度不合法")
        validatePage(request.page, request.pageSize)
        // A null viewport is allowed; only a present viewport whose isValid is false is rejected.
        request.viewport?.takeUnless { it.isValid }?.let { invalid("搜索视野不合法") }
    }

    private fun validateNearbyRequest(request: RouteMapPlaceNearbyRequest) {
        request.requestId.requireRequestId()
        validateWgs84(request.longitude, request.latitude)
        // The radius must be 1 to 50,000 meters inclusive, so 0 fails.
        if (request.radiusMeters !in 1..MaxNearbyRadiusMeters) invalid("附近搜索半径不合法")
        validatePage(request.page, request.pageSize)
    }

    private fun validateReverseRequest(request: RouteMapPlaceReverseRequest) {
        request.requestId.requireRequestId()
        validateWgs84(request.longitude, request.latitude)
    }

    /**
     * Request paging needs page 1..1000 and pageSize 1..maxPageSize (50 by default), and fails
     * with InvalidRequest.
     */
    private fun validatePage(page: Int, pageSize: Int) {
        if (page !in 1..MaxPageNumber || pageSize !in 1..maxPageSize)
            invalid("分页参数不合法")
    }

    private fun validateResponsePage(page: Int, pageSize: Int) {
        if (page !in 1..MaxPageNumber || pageSize !in 1..maxPageSize)
            invalidResponse("地点响应分页不合法")
    }

    /**
     * Canonical means the string survives a UUID parse and re-format unchanged, so uppercase or
     * otherwise reformatted ids fail.
     */
    private fun String.requireRequestId() {
        if (!RouteMapPlaceRequestIds.isCanonical(this)) invalid("requestId 格式不合法")
    }

    /**
     * Longitude must lie in -180..180 and latitude within ±85.051129; NaN and infinities are
     * rejected by the isFinite checks.
     */
    private fun validateWgs84(longitude: Double, latitude: Double) {
        if (longitude.isFinite().not() || longitude !in -180.0..180.0 ||
            latitude.isFinite().not() || latitude !in -85.051129..85.051129
        ) invalid("坐标不合法")
    }

    private fun RouteMapPlaceSearchResponse.validatedFor(
        request: RouteMapPlaceSearchRequest
    ): RouteMapPlaceSearchResponse {
        // A mismatched or non-canonical response id becomes StaleResponse, not InvalidResponse.
        requireResponseRequestId(requestId, request.requestId)
        // The item count is bounded by both the configured cap and the requested page size: with
        // pageSize 20, a response of 21 items fails even though 21 is under the default cap of 50.
        if (items.size > maxResponseItems || items.size > request.pageSize)
            invalidResponse("地点响应超限")
        // The echoed page and pageSize must equal the request's values exactly.
        if (page != request.page || pageSize != request.pageSize)
            invalidResponse("地点响应分页不匹配")
        // The returned copy replaces items with their validated, quantized forms.
        val validatedItems = validateItems(items, response = true)
        return copy(items = validatedItems)
    }

    private fun RouteMapPlaceNearbyResponse.validatedFor(
        request: RouteMapPlaceNearbyRequest
    ): RouteMapPlaceNearbyResponse {
        requireResponseRequestId(requestId, request.requestId)
        if (items.size > maxResponseItems || items.size > request.pageSize)
            invalidResponse("地点响应超限")
        if (page != request.page || pageSize != request.pageSize)
            invalidResponse("地点响应分页不匹配")
        val validatedItems = validateItems(items, response = true)
        return copy(items = validatedItems)
    }

    private fun RouteMapPlaceReverseResponse.validatedFor(requestId: String): RouteMapPlaceReverseResponse {
        requireResponseRequestId(this.requestId, requestId)
        // Exactly one item and a single-page result with no more pages are required; any other
        // shape is InvalidResponse.
        if (items.size != 1) invalidResponse("逆地理响应不合法")
        if (page != 1 || pageSize != 1 || hasMore) invalidResponse("逆地理响应不合法")
        val validatedItems = validateItems(items, response = true)
        return copy(items = validatedItems)
    }

    private fun validateItems(
        items: List<RouteMapPlaceResult>,
        response: Boolean
    ): List<RouteMapPlaceResult> {
        // A duplicate resultId is rejected before that item's own checks run, so the first repeat
        // aborts the whole list. Item order is kept.
        val seen = HashSet<String>(items.size)
        return items.map { item ->
            if (!seen.add(item.resultId))
                invalidResponse("地点结果 ID 重复")
            validateItem(item, response)
        }
    }

    private fun validateItem(
        item: RouteMapPlaceResult,
        response: Boolean
    ): RouteMapPlaceResult {
        // Every call in this class passes response = true, so item failures surface as
        // InvalidResponse; false would report them as InvalidRequest.
        val fail: (String) -> Nothing = if (response) ::invalidResponse else ::invalid
        if (!item.resultId.matches(ResultId)) fail("地点结果 ID 不合法")
        if (item.coordinateReference != Wgs84Reference) fail("地点坐标基准不支持")
        // A name made only of whitespace fails, while the length limit is checked on the untrimmed
        // string.
        if (item.name.trim().isEmpty() || item.name.length > MaxNameLength) fail("地点名称不合法")
        if ((item.address?.length ?: 0) > MaxAddressLength) fail("地点地址过长")
        if (!item.providerSource.matches(ProviderCode)) fail("地点来源不合法")
        if (item.adminCode.length !in 1..MaxAdminCodeLength || !item.adminCode.matches(AdminCode)) {
            fail("行政区编码不合法")
        }
        if ((item.adminName?.length ?: 0) > MaxAdminNameLength) fail("行政区名称过长")
        // The city code and city name must be both present or both absent.
        if ((item.cityCode == null) != (item.cityName == null)) fail("地级市信息不完整")
        // City codes are six digits ending in 00: 110100 passes and 110101 fails.
        item.cityCode?.takeUnless { it.matches(CityCode) }?.let { fail("地级市编码不合法") }
        // A city name that is present but blank fails.
        if (item.cityName?.trim().isNullOrEmpty() && item.cityName != null) fail("地级市名称不合法")
        if ((item.cityName?.length ?: 0) > MaxAdminNameLength) fail("地级市名称过长")
        // A missing provider POI id is allowed. A present one must be 1..100 characters of
        // letters, digits, dot, underscore, colon or hyphen.
        item.providerPoiId?.let {
            if (it.length !in 1..MaxProviderPoiIdLength || !it.matches(ProviderPoiId))
                fail("供应商 POI 编号不合法")
        }
        if (item.longitude.isFinite().not() || item.longitude !in -180.0..180.0 ||
            item.latitude.isFinite().not() || item.latitude !in -85.051129..85.051129
        ) fail("地点坐标越界")
        // Coordinates are quantized only after every check has passed.
        return item.quantized()
    }

    private fun requireResponseRequestId(actual: String, expected: String) {
        if (!RouteMapPlaceRequestIds.isCanonical(actual) || actual != expected) {
            throw RouteMapPlaceException(
                RouteMapPlaceErrorCode.StaleResponse,
                "地点响应已过期"
            )
        }
    }

    internal fun invalid(message: String): Nothing =
        throw RouteMapPlaceException(RouteMapPlaceErrorCode.InvalidRequest, message)

    internal fun invalidResponse(message: String): Nothing =
        throw RouteMapPlaceException(RouteMapPlaceErrorCode.InvalidResponse, message)

    private suspend fun <T> callPlaceApi(
        requestId: String,
        block: suspend () -> Response<ApiResponse<T>>
    ): T {
        // The block runs inside the try, so exceptions from the API call and from requirePlaceData
        // are both mapped below.
        return try {
            requirePlaceData(block(), requestId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: RouteMapPlaceException) {
            throw error
        } catch (error: IOException) {
            throw RouteMapPlaceException(
                RouteMapPlaceErrorCode.Network,
                "地点服务网络异常，请稍后重试"
            )
        } catch (error: SerializationException) {
            throw RouteMapPlaceException(
                RouteMapPlaceErrorCode.InvalidResponse,
                "地点服务响应不合法"
            )
        } catch (error: RuntimeException) {
            throw RouteMapPlaceException(
                RouteMapPlaceErrorCode.InvalidResponse,
                "地点服务响应不合法"
            )
        }
    }

    private fun <T> requirePlaceData(response: Response<ApiResponse<T>>, requestId: String): T {
        // A non-2xx status is turned into an exception by decodeStableHttpFailure and thrown here.
        if (!response.isSuccessful) throw decodeStableHttpFailure(response, requestId)
        val body = response.body() ?: throw RouteMapPlaceException(
            RouteMapPlaceErrorCode.InvalidResponse,
            "地点服务响应不完整"
        )
        // A 2xx body whose isSuccess is false is treated as an invalid response and is not decoded
        // for an error code.
        if (!body.isSuccess) throw invalidResponseException()
        return body.data ?: throw RouteMapPlaceException(
            RouteMapPlaceErrorCode.InvalidResponse,
            "地点服务响应不完整"
        )
    }

    private fun decodeStableHttpFailure(
        response: Response<*>,
        requestId: String
    ): RouteMapPlaceException {
        val body = response.errorBody() ?: return invalidResponseException()
        // contentLength is -1 when the length is unknown, so this check only catches a declared
        // oversize; the buffered read below covers the rest.
        if (body.contentLength() > MaxErrorBodyBytes) return invalidResponseException()
        val source = body.source()
        // This asks for one byte past the cap: if 8,193 bytes arrive, the buffer exceeds 8,192 and
        // the body is rejected.
        source.request(MaxErrorBodyBytes + 1)
        if (source.buffer.size > MaxErrorBodyBytes) return invalidResponseException()
        val envelope = runCatching {
            // clone reads a copy of the buffer. Strict Json rejects unknown keys, and any decode
            // failure falls back to InvalidResponse.
            ErrorJson.decodeFromString(RouteMapPlaceErrorEnvelope.serializer(), source.buffer.clone().readUtf8())
        }.getOrNull() ?: return invalidResponseException()
        val error = envelope.data ?: return invalidResponseException()
        if (!RouteMapPlaceRequestIds.isCanonical(error.requestId)) return invalidResponseException()
        // A well-formed error that belongs to another request is reported as StaleResponse.
        if (error.requestId != requestId) {
            return RouteMapPlaceException(
                RouteMapPlaceErrorCode.StaleResponse,
                "地点响应已过期"
            )
        }
        // Each status allows only the listed error codes. Unlisted statuses get an empty set and
        // always end as InvalidResponse.
        val allowed = when (response.code()) {
            400, 413, 415 -> setOf("MAP_PLACE_INVALID_REQUEST")
            401 -> setOf("MAP_PLACE_UNAUTHORIZED")
            429 -> setOf("MAP_PLACE_RATE_LIMITED")
            502 -> setOf("MAP_PLACE_INVALID_RESPONSE", "MAP_PLACE_UPSTREAM_FAILURE")
            503 -> setOf("MAP_PLACE_NOT_CONFIGURED")
            504 -> setOf("MAP_PLACE_TIMEOUT")
            else -> emptySet()
        }
        // The envelope code must echo the HTTP status. A 429 carrying MAP_PLACE_TIMEOUT, or an
        // envelope code of 500 on a 429, is rejected.
        if (envelope.code != response.code() || error.errorCode !in allowed) {
            return invalidResponseException()
        }
        return stableHttpFailure(response.code(), error.errorCode)
    }

    /**
     * The two 502 codes are told apart by errorCode first; every other allowed code maps by status
     * alone.
     */
    private fun stableHttpFailure(statusCode: Int, errorCode: String): RouteMapPlaceException =
        when (errorCode) {
            "MAP_PLACE_INVALID_RESPONSE" -> RouteMapPlaceException(
                RouteMapPlaceErrorCode.InvalidResponse,
                "地点服务响应不合法"
            )
            "MAP_PLACE_UPSTREAM_FAILURE" -> RouteMapPlaceException(
                RouteMapPlaceErrorCode.UpstreamFailure,
                "地点服务暂时不可用，请稍后重试"
            )
            else -> when (statusCode) {
                400, 413, 415 -> RouteMapPlaceException(
                    RouteMapPlaceErrorCode.InvalidRequest,
                    "地点请求参数不合法"
                )
                401 -> RouteMapPlaceException(
                    RouteMapPlaceErrorCode.Unauthorized,
                    "当前登录态无效"
                )
                429 -> RouteMapPlaceException(
                    RouteMapPlaceErrorCode.RateLimited,
                    "地点服务请求过于频繁，请稍后重试"
                )
                502 -> RouteMapPlaceException(
                    RouteMapPlaceErrorCode.UpstreamFailure,
                    "地点服务暂时不可用，请稍后重试"
                )
                503 -> RouteMapPlaceException(
                    RouteMapPlaceErrorCode.NotConfigured,
                    "地点搜索服务暂不可用"
                )
                504 -> RouteMapPlaceException(
                    RouteMapPlaceErrorCode.Timeout,
                    "地点服务请求超时，请稍后重试"
                )
                else -> RouteMapPlaceException(
                    RouteMapPlaceErrorCode.Network,
                    "地点服务网络异常，请稍后重试"
                )
            }
        }

    private fun invalidResponseException(): RouteMapPlaceException =
        RouteMapPlaceException(RouteMapPlaceErrorCode.InvalidResponse, "地点服务响应不合法")

    companion object {
        private const val DefaultMaxPageSize = 50
        private const val DefaultMaxResponseItems = 50
        private const val MaxQueryLength = 120
        private const val MaxNearbyRadiusMeters = 50_000
        private const val MaxPageNumber = 1_000
        private const val Wgs84Reference = "wgs84"
        private const val MaxNameLength = 100
        private const val MaxAddressLength = 500
        private const val MaxAdminCodeLength = 50
        private const val MaxAdminNameLength = 100
        private const val MaxProviderPoiIdLength = 100
        // 8 * 1024 = 8,192 bytes.
        private const val MaxErrorBodyBytes = 8 * 1024L
        private val ResultId = Regex("^place-[0-9a-f]{32}$")
        private val ProviderCode = Regex("^[a-z][a-z0-9._-]{0,49}$")
        // The length constant is interpolated into the pattern, giving {1,100}.
        private val ProviderPoiId = Regex("^[A-Za-z0-9._:-]{1,$MaxProviderPoiIdLength}$")
        private val AdminCode = Regex("^[A-Za-z0-9-]+$")
        private val CityCode = Regex("^[0-9]{4}00$")
        // ignoreUnknownKeys = false makes any unexpected field in an error envelope a decode
        // failure.
        private val ErrorJson = Json { ignoreUnknownKeys = false }
    }
}
