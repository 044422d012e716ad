/*
 * Sends place search, reverse geocoding and driving route queries to a Tianditu web service and
 * turns the replies into result objects or TiandituServiceException. Every request is a GET whose
 * JSON parameters travel in a postStr query parameter next to the key. Each public method first
 * checks privacy consent and the key, then validates its input and builds requests through
 * buildRequest. Before execute awaits a request, requireAllowedRequest checks it against the base
 * origin and the three endpoint paths. Search and geocoding replies are read as JSON, while route
 * replies are parsed as XML and their geometry is checked against the requested stops.
 */
package com.talnovik.triptz.core.map.tianditu

import com.talnovik.triptz.core.map.RouteCoordinateReference
import java.io.IOException
import java.io.InterruptedIOException
import java.io.StringReader
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.w3c.dom.Document
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/**
 * OkHttp-backed Tianditu WebService adapter.
 *
 * The API key is passed per request and is not included in results or error messages.
 */
class TiandituWebServiceClient
    /**
     * hasPrivacyConsent is read again on every public call, so consent withdrawn later stops new
     * requests. serviceBaseUrl fixes both the endpoints and the origin that requests must match,
     * and the default callFactory is built for that same base.
     */
    internal constructor(
        private val json: Json,
        private val adminCodeCatalog: TiandituAdminCodeCatalog,
        private val hasPrivacyConsent: () -> Boolean,
        private val serviceBaseUrl: HttpUrl = DefaultApiBaseUrl.toHttpUrl(),
        private val callFactory: Call.Factory = createTiandituHttpClient(serviceBaseUrl),
    ) : TiandituWebService {
        private val SearchEndpoint = serviceBaseUrl.resolve("v2/search")!!
        private val GeocoderEndpoint = serviceBaseUrl.resolve("geocoder")!!
        private val DrivingRouteEndpoint = serviceBaseUrl.resolve("drive")!!
        // requireAllowedRequest accepts only these encoded paths, so a request built for any other
        // path is refused before it is sent.
        private val AllowedServicePaths =
            setOf(
                SearchEndpoint.encodedPath,
                GeocoderEndpoint.encodedPath,
                DrivingRouteEndpoint.encodedPath,
            )

        // Runs the primary paged search first and an optional nearby search second. When the
        // primary pages hold no items, it also queries suggested regions. It merges all items in
        // that order, removes duplicates, then caps the lists.
        override suspend fun search(
            apiKey: String,
            request: TiandituSearchRequest,
        ): TiandituSearchResult {
            ensureConsent()
            val safeKey = normalizeApiKey(apiKey)
            val normalized = request.normalized()
            // A null result here means no "specify" field is sent, so the primary search is not
            // limited to a region.
            val primaryTitudinoCode =
                adminCodeCatalog.tiandituCodeForRegion(normalized.regionCode)
            val primaryResponses =
                searchPrimaryPages(
                    apiKey = safeKey,
                    normalized = normalized,
                    specificAdminCode = primaryTitudinoCode,
                )
            val primaryItems = primaryResponses.flatMap(ParsedSearchResponse::items)
            val primarySuggestions =
                primaryResponses.flatMap(ParsedSearchResponse::suggestions)
            // One extra request, made only when the request carries a point; its results are added
            // after the primary ones.
            val nearbyResponse = normalized.aroundPoint?.let { point ->
                searchNearby(safeKey, normalized.keyword, point)
            }
            // Follow-up searches happen only when the primary pages are empty. They use
            // suggestions that the catalog resolves to a city and that differ from the primary
            // code. Only the first two distinct ones are used, so three qualifying suggestions
            // give two extra requests.
            val continuationSuggestions =
                if (primaryItems.isEmpty()) {
                    primarySuggestions
                        .asSequence()
                        .filter { suggestion ->
                            adminCodeCatalog.resolveCityRegionCode(
                                adminCode = suggestion.tiandituCode,
                                localName = suggestion.name,
                            ) != null
                        }
                        .filterNot { it.tiandituCode == primaryTitudinoCode }
                        .distinctBy(TiandituWebServiceClientSearchCompensationCandidatesClosure3)
                        .take(MaxAdministrativeCompensationRequests)
                        .toList()
                } else {
                    emptyList()
                }
            // Each follow-up fetches one first page of 20 inside the original bounds. It uses the
            // suggestion's own keyword when present and the user's keyword otherwise.
            val compensationResponses = continuationSuggestions.map { suggestion ->
                searchPage(
                    apiKey = safeKey,
                    keyword = suggestion.keyword ?: normalized.keyword,
                    bounds = normalized.bounds,
                    level = normalized.level,
                    start = 0,
                    count = SearchPageSize,
                    specificAdminCode = suggestion.tiandituCode,
                )
            }
            // The order matters because deduplicateItems keeps the first copy, so primary results
            // win over nearby and follow-up ones.
            val combinedItems = buildList {
                addAll(primaryItems)
                addAll(nearbyResponse?.items.orEmpty())
                compensationResponses.forEach { response -> addAll(response.items) }
            }
            // Suggestions are merged in the same order and kept once per code and keyword pair,
            // with missing keywords grouped together.
            val combinedSuggestions = buildList {
                addAll(primarySuggestions)
                addAll(nearbyResponse?.suggestions.orEmpty())
                compensationResponses.forEach { response -> addAll(response.suggestions) }
            }
                .distinctBy { suggestion -> suggestion.tiandituCode to (suggestion.keyword ?: "") }
            // Duplicates are removed before the caps of 60 items and 12 suggestions, so removed
            // duplicates do not use up room.
            return TiandituSearchResult(
                items = combinedItems.deduplicateItems().take(MaxCombinedSearchResults),
                suggestions = combinedSuggestions.take(MaxSuggestions),
            )
        }

        // Looks up the address at one point. The region code is resolved from the first code field
        // present, or from the joined province, city and county names.
        override suspend fun reverseGeocode(
            apiKey: String,
            point: TiandituServicePoint,
        ): TiandituGeocodeResult {
            ensureConsent()
            val safeKey = normalizeApiKey(apiKey)
            val safePoint = point.normalizedForServiceRequest()
            // The point is sent as plain numbers with version 1, unlike search, which sends
            // coordinates as formatted strings.
            val postStr =
                buildJsonObject {
                    put("lon", safePoint.longitude)
                    put("lat", safePoint.latitude)
                    put("ver", 1)
                }.toString()
            val request = buildRequest(GeocoderEndpoint, postStr, safeKey, type = "geocode")
            val root = executeJson(request)
            // This endpoint signals success with status "0"; any other value is classified by
            // providerFailure.
            val status = root.stringValue("status") ?: throw malformedResponse()
            if (status != "0") throw providerFailure(status)
            val result = root["result"] as? JsonObject ?: throw malformedResponse()
            // A missing or blank address, or one longer than 512 characters, makes the whole reply
            // malformed.
            val formattedAddress = result.requiredString("formatted_address", MaxAddressLength)
            val component = result["addressComponent"] as? JsonObject ?: throw malformedResponse()
            val province = component.stringValue("province")
            val city = component.stringValue("city")
            val county = component.stringValue("county")
            // The names are joined without a separator so the catalog can match them as one local
            // name when no code is usable.
            val componentText = listOfNotNull(province, city, county).joinToString(separator = "")
            // The first present field wins in this order, so cityCode is preferred over any county
            // or generic code.
            val providedCode =
                component.stringValue("cityCode")
                    ?: component.stringValue("city_code")
                    ?: component.stringValue("countyCode")
                    ?: component.stringValue("county_code")
                    ?: component.stringValue("adminCode")
                    ?: component.stringValue("adcode")
            val regionCode =
                adminCodeCatalog.resolveCityRegionCode(
                    adminCode = providedCode,
                    localName = componentText,
                )
            // The catalog name is preferred. The raw city text is cut to 256 characters with take
            // rather than rejected as bounded would.
            val cityName =
                adminCodeCatalog.cityName(regionCode)
                    ?: city?.take(MaxTextLength)
            // provinceName is filled from the province field, cut to 256 characters.
            val districtName = province?.take(MaxTextLength)
            val poiName = component.stringValue("poi")?.bounded(MaxTextLength)
            val roadName = component.stringValue("road")?.bounded(MaxTextLength)
            // The returned point keeps the request's coordinates but is labelled Tianditu,
            // whichever of the two accepted references came in.
            return TiandituGeocodeResult(
                formattedAddress = formattedAddress,
                poiName = poiName,
                roadName = roadName,
                cityName = cityName,
                cityCode = regionCode,
                provinceName = districtName,
                point = safePoint.copy(coordinateReference = RouteCoordinateReference.Tianditu),
            )
        }

        // Validates the stops and the stop distance, sends one route request and parses the XML
        // reply. The reply is rejected unless its geometry can be anchored to the stops.
        override suspend fun drivingRoute(
            apiKey: String,
            request: TiandituDrivingRouteRequest,
        ): TiandituDrivingRouteResult {
            ensureConsent()
            val safeKey = normalizeApiKey(apiKey)
            val points = request.normalizedPoints()
            // NaN and infinities are rejected first; the distance must then lie between 10 and 200
            // meters inclusive.
            if (!request.maxStopDistanceMeters.isFinite()) throw invalidRequest()
            if (request.maxStopDistanceMeters !in 10.0..200.0) throw invalidRequest()
            val postStr =
                buildJsonObject {
                    // The first and last stops become orig and dest. Any stops in between are
                    // joined with semicolons into mid, so four stops send two mid points.
                    put("orig", points.first().toApiValue())
                    put("dest", points.last().toApiValue())
                    points
                        .drop(1)
                        .dropLast(1)
                        .takeIf(List<TiandituServicePoint>::isNotEmpty)
                        ?.let { viaPoints ->
                            put("mid", viaPoints.joinToString(";") { point -> point.toApiValue() })
                        }
                    put("style", request.transportMode.style)
                }.toString()
            // This path calls execute directly instead of executeJson, so the allowed-request
            // check is repeated here by hand.
            val networkRequest = buildRequest(DrivingRouteEndpoint, postStr, safeKey, type = "search")
            networkRequest.requireAllowedRequest()
            return parseDrivingRoute(execute(networkRequest), points, request.maxStopDistanceMeters)
        }

        // A bounds box that crosses the antimeridian is split into two halves, each searched once
        // with 10 results. Otherwise up to MaxSearchPages pages of 20 are fetched in turn.
        private suspend fun searchPrimaryPages(
            apiKey: String,
            normalized: NormalizedSearchRequest,
            specificAdminCode: String?,
        ): List<ParsedSearchResponse> {
            val searchBounds = splitForSearch(normalized.bounds)
            if (searchBounds.size > 1) {
                return searchBounds.map { bounds ->
                    searchPage(
                        apiKey = apiKey,
                        keyword = normalized.keyword,
                        bounds = bounds,
                        level = normalized.level,
                        start = 0,
                        count = AntimeridianPageSize,
                        specificAdminCode = specificAdminCode,
                    )
                }
            }

            val responses = mutableListOf<ParsedSearchResponse>()
            // Paging stops on a short page or once start plus page size reaches the reported
            // count. With a count of 35, page 0 (start 0) continues because 20 < 35. Page 1 then
            // returns 15 items and stops. With a count of 20, the first page ends the loop.
            repeat(MaxSearchPages) { pageIndex ->
                val start = pageIndex * SearchPageSize
                val response =
                    searchPage(
                        apiKey = apiKey,
                        keyword = normalized.keyword,
                        bounds = searchBounds.single(),
                        level = normalized.level,
                        start = start,
                        count = SearchPageSize,
                        specificAdminCode = specificAdminCode,
                    )
                responses += response
                if (response.items.size < SearchPageSize) return responses
                val totalCount = response.totalCount
                if (totalCount != null && start + SearchPageSize >= totalCount) return responses
            }
            return responses
        }

        // Sends one bounded keyword search with queryType 7. The specify field is added only when
        // an admin code is given.
        private suspend fun searchPage(
            apiKey: String,
            keyword: String,
            bounds: TiandituSearchBounds,
            level: Int,
            start: Int,
            count: Int,
            specificAdminCode: String?,
        ): ParsedSearchResponse {
            val postStr =
                buildJsonObject {
                    put("keyWord", keyword)
                    put("mapBound", bounds.toApiValue())
                    put("level", level)
                    put("queryType", 7)
                    put("start", start)
                    put("count", count)
                    specificAdminCode?.let { adminCode -> put("specify", adminCode) }
                }.toString()
            val request = buildRequest(SearchEndpoint, postStr, apiKey, type = "query")
            return parseSearchResponse(executeJson(request))
        }

        // Sends a radius search of NearbyRadiusMeters around the point, with queryType 3 and one
        // page of 20. The point is validated again before use.
        private suspend fun searchNearby(
            apiKey: String,
            keyword: String,
            point: TiandituServicePoint,
        ): ParsedSearchResponse {
            val safePoint = point.normalizedForServiceRequest()
            val postStr =
                buildJsonObject {
                    put("keyWord", keyword)
                    put("queryRadius", NearbyRadiusMeters)
                    put(
                        "pointLonlat",
                        "${safePoint.longitude.toApiNumber()},${safePoint.latitude.toApiNumber()}",
                    )
                    put("queryType", 3)
                    put("start", 0)
                    put("count", SearchPageSize)
                }.toString()
            val request = buildRequest(SearchEndpoint, postStr, apiKey, type = "query")
            return parseSearchResponse(executeJson(request))
        }

        // The info code is read from the status object first and the top level second. "3001"
        // becomes an empty page with total 0, and any code other than "1000" becomes a provider
        // failure.
        private fun parseSearchResponse(root: JsonObject): ParsedSearchResponse {
            val status = root["status"] as? JsonObject
            val infoCode = status?.stringValue("infocode") ?: root.stringValue("infocode") ?: throw malformedResponse()
            if (infoCode == NoSearchDataCode) {
                return ParsedSearchResponse(items = emptyList(), suggestions = emptyList(), totalCount = 0)
            }
            if (infoCode != SearchSuccessCode) throw providerFailure(infoCode)

            // A missing resultType is malformed, and an unsupported one throws UnsupportedResponse
            // with the type as provider code.
            val resultType = root.intValue("resultType") ?: throw malformedResponse()
            if (resultType !in SupportedSearchResultTypes) {
                throw TiandituServiceException(
                    code = TiandituServiceErrorCode.UnsupportedResponse,
                    retryable = false,
                    providerCode = resultType.toString(),
                    message = "天地图搜索返回了当前不支持的结果类型",
                )
            }
            // Type 1 carries POIs and type 3 carries areas. Type 4 passes the check above but
            // yields no items, only suggestions.
            val items =
                when (resultType) {
                    1 -> root.objectList("pois").mapIndexed { index, poi -> poi.toSearchItem(index) }
                    3 -> root.objectList("area").mapIndexed { index, area -> area.toAreaSearchItem(index) }
                    else -> emptyList()
                }

            // totalCount is null when the reply has no count. Paging then ends only on a short
            // page or the page limit.
            return ParsedSearchResponse(
                items = items,
                suggestions = root.parseSuggestions(),
                totalCount = root.intValue("count"),
            )
        }

        // Builds one POI item. When hotPointID is missing, the id is made from the coordinate
        // tokens and the item's index in its page.
        private fun JsonObject.toSearchItem(index: Int): TiandituSearchItem {
            val point = requiredPoint("lonlat")
            val title = requiredString("name", MaxTextLength)
            val poiId = stringValue("hotPointID")?.bounded(MaxIdLength)
            // City, county and province codes are tried in that order for the catalog lookup.
            val providedCode = stringValue("cityCode") ?: stringValue("countyCode") ?: stringValue("provinceCode")
            val city = stringValue("city")?.bounded(MaxTextLength)
            val district = stringValue("county")?.bounded(MaxTextLength)
            // Province, city and county names are joined without a separator for the name-based
            // lookup when no code resolves.
            val combinedLocalName =
                listOfNotNull(
                    stringValue("province"),
                    city,
                    district,
                ).joinToString(separator = "")
            val regionCode =
                adminCodeCatalog.resolveCityRegionCode(
                    adminCode = providedCode,
                    localName = combinedLocalName,
                )
            return TiandituSearchItem(
                id = poiId ?: "${point.latitude.coordinateToken()}-${point.longitude.coordinateToken()}-$index",
                poiId = poiId,
                title = title,
                address = stringValue("address")?.bounded(MaxAddressLength),
                district = district,
                cityName = adminCodeCatalog.cityName(regionCode) ?: city,
                cityCode = regionCode,
                point = point,
            )
        }

        // Builds an area item. Its adminCode doubles as the id, and the area name fills both title
        // and district.
        private fun JsonObject.toAreaSearchItem(index: Int): TiandituSearchItem {
            val point = requiredPoint("lonlat")
            val title = requiredString("name", MaxTextLength)
            val adminCode = stringValue("adminCode")
            val regionCode =
                adminCodeCatalog.resolveCityRegionCode(
                    adminCode = adminCode,
                    localName = title,
                )
            return TiandituSearchItem(
                id = adminCode?.bounded(MaxIdLength)
                    ?: "${point.latitude.coordinateToken()}-${point.longitude.coordinateToken()}-$index",
                poiId = null,
                title = title,
                address = null,
                district = title,
                cityName = adminCodeCatalog.cityName(regionCode),
                cityCode = regionCode,
                point = point,
            )
        }

        // Reads region suggestions from the prompt object. Entries without a name, or without a
        // nine-digit code, are dropped. An overlong name or keyword throws instead of dropping the
        // entry.
        private fun JsonObject.parseSuggestions(): List<TiandituAdminSuggestion> {
            val prompt = this["prompt"] as? JsonObject ?: return emptyList()
            val promptKeyword = prompt.stringValue("keyword")?.bounded(MaxTextLength)
            return prompt.objectList("admins").mapNotNull { admin ->
                val name = admin.stringValue("adminName")?.bounded(MaxTextLength) ?: return@mapNotNull null
                val code =
                    admin.stringValue("adminCode")
                        ?: return@mapNotNull null
                if (!TiandituCodePattern.matches(code)) return@mapNotNull null
                TiandituAdminSuggestion(
                    name = name,
                    tiandituCode = code,
                    keyword = admin.stringValue("keyword")?.bounded(MaxTextLength) ?: promptKeyword,
                )
            }
        }

        // Checks the request, runs it and requires a JSON object at the top level. Any parse
        // failure or other shape is reported as malformed.
        private suspend fun executeJson(request: Request): JsonObject {
            request.requireAllowedRequest()
            val body = execute(request)
            return runCatching {
                json.parseToJsonElement(body.trimStart(*charArrayOf())) as? JsonObject
            }.getOrNull() ?: throw malformedResponse()
        }

        // Enqueues the call and resumes with the response text; the call is cancelled together with the coroutine.
        internal suspend fun execute(request: Request): String =
            suspendCancellableCoroutine { continuation ->
                val call = callFactory.newCall(request)
                // The cancel handler is registered before the call is enqueued, so cancellation at
                // any point after this line reaches the call.
                continuation.invokeOnCancellation(TiandituWebServiceClientExecuteClosure2x1(call))
                call.enqueue(TiandituWebServiceClientExecuteClosure2x2(continuation, this@TiandituWebServiceClient))
            }

        // Every public method calls this first, before the key is checked, so no request is built
        // without consent.
        private fun ensureConsent() {
            if (!hasPrivacyConsent()) {
                throw TiandituServiceException(
                    code = TiandituServiceErrorCode.PrivacyConsentRequired,
                    retryable = false,
                    providerCode = null,
                    message = "同意隐私政策后可使用天地图服务",
                )
            }
        }

        // The keyword is trimmed and must keep 1 to 256 characters. Zoom is rounded and clamped to
        // 1..18, so 0.4 gives 1 and 19.6 gives 18. A region code that is not exactly six digits
        // after trimming falls back to the catalog's name lookup.
        private fun TiandituSearchRequest.normalized(): NormalizedSearchRequest {
            val safeKeyword = keyword.trim()
            if (safeKeyword.isEmpty() || safeKeyword.length > MaxTextLength) throw invalidRequest()
            bounds.requireValid()
            return NormalizedSearchRequest(
                keyword = safeKeyword,
                bounds = bounds,
                level = zoom.roundToInt().coerceIn(MinSearchLevel, MaxSearchLevel),
                aroundPoint = aroundPoint?.normalizedForServiceRequest(),
                regionCode =
                    regionCode
                        ?.trim()
                        ?.takeIf { value -> RegionCodePattern.matches(value) }
                        ?: adminCodeCatalog.resolveCityRegionCode(null, regionName),
            )
        }

        // Needs 2 to MaxPointCount stops, each valid and labelled Tianditu, so Wgs84 stops are
        // rejected here. Repeated neighbours are collapsed: [A, A, B] becomes [A, B], and [A, A]
        // collapses to one stop and fails.
        private fun TiandituDrivingRouteRequest.normalizedPoints(): List<TiandituServicePoint> {
            if (points.size !in 2..TiandituDrivingRouteRequest.MaxPointCount) throw invalidRequest()
            val normalizedPoints =
                points
                .map { point ->
                    point.normalizedForServiceRequest()
                        .takeIf { safePoint -> safePoint.coordinateReference == RouteCoordinateReference.Tianditu }
                        ?: throw invalidRequest()
                }
                .fold(mutableListOf<TiandituServicePoint>()) { compact, point ->
                    if (compact.lastOrNull() != point) compact += point
                    compact
                }
            if (normalizedPoints.size < 2) throw invalidRequest()
            return normalizedPoints
        }

        // Parses the XML route and joins its coordinate segments into one path. The path must be
        // continuous and at most 4096 points long. Distance and duration are read when present.
        private fun parseDrivingRoute(
            responseText: String,
            expectedStops: List<TiandituServicePoint>,
            maxStopDistanceMeters: Double,
        ): TiandituDrivingRouteResult {
            // Any DOCTYPE or ENTITY declaration, in any letter case and with optional spaces after
            // "<!", rejects the reply before the parser sees it.
            if (UnsafeXmlDeclarationPattern.containsMatchIn(responseText)) throw malformedResponse()
            val document =
                runCatching {
                    // Each feature is set inside its own runCatching, so a parser that rejects one
                    // feature still gets the others.
                    DocumentBuilderFactory.newInstance().apply {
                        isNamespaceAware = false
                        runCatching { isXIncludeAware = false }
                        runCatching { isExpandEntityReferences = false }
                        runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                        runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                        runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                        runCatching {
                            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                        }
                    }.newDocumentBuilder().apply {
                        // Any external entity lookup is answered with empty input.
                        setEntityResolver { _, _ -> InputSource(StringReader("")) }
                    }.parse(InputSource(StringReader(responseText)))
                }.getOrNull() ?: throw malformedResponse()
            // routelatlon segments are used when present, and streetLatLon only when none exist. A
            // reply with neither is malformed.
            val geometrySegments =
                document.getElementsByTagName("routelatlon").asTextValues()
                    .ifEmpty { document.getElementsByTagName("streetLatLon").asTextValues() }
                    .takeIf(List<String>::isNotEmpty)
                    ?: throw malformedResponse()
            val geometry = mutableListOf<TiandituServicePoint>()
            geometrySegments.forEach { value ->
                val segment = mutableListOf<TiandituServicePoint>()
                // Only "lon,lat" number pairs are taken, whatever separates them. For example,
                // "116.1,39.9;116.2,39.8;" yields two points. Exponents and plus signs do not
                // match.
                CoordinatePairPattern.findAll(value).forEach { match ->
                    val longitude = match.groupValues[1].toDoubleOrNull()
                    val latitude = match.groupValues[2].toDoubleOrNull()
                    if (longitude == null || latitude == null ||
                        !longitude.isFinite() || longitude !in -180.0..180.0 ||
                        !latitude.isFinite() || latitude !in -90.0..90.0
                    ) {
                        throw malformedResponse()
                    }
                    val point =
                        TiandituServicePoint(
                            longitude = longitude,
                            latitude = latitude,
                            coordinateReference = RouteCoordinateReference.Tianditu,
                        )
                    // Repeated neighbours within a segment are skipped. Suppose the geometry holds
                    // 4095 points ending at P. A segment [P] may add Q because 4095+1+1-1 = 4096.
                    // Adding R after that gives 4097, which throws.
                    if (segment.lastOrNull() != point) {
                        // The first point of a segment is dropped when it repeats the end of the geometry so far.
                        val joinDuplicate = if (geometry.lastOrNull() == (segment.firstOrNull() ?: point)) 1 else 0
                        if (geometry.size + segment.size + 1 - joinDuplicate > MaxDrivingGeometryPointCount) {
                            throw malformedResponse()
                        }
                        segment += point
                    }
                }
                // A segment needs two distinct points, and every later segment must start exactly
                // where the path so far ends.
                if (segment.size < 2) throw malformedResponse()
                val previous = geometry.lastOrNull()
                if (previous != null && segment.first() != previous) throw malformedResponse()
                // The shared joint point is skipped, and the limit is checked again while
                // appending.
                segment.forEach { point ->
                    if (geometry.lastOrNull() != point) {
                        if (geometry.size >= MaxDrivingGeometryPointCount) throw malformedResponse()
                        geometry += point
                    }
                }
            }
            // A null result rejects the whole route; the indices themselves are not kept.
            roadStopAnchorIndices(geometry, expectedStops, maxStopDistanceMeters) ?: throw malformedResponse()
            // The first distance value is multiplied by 1000 before rounding, so 12.3456 gives
            // 12346. Duration is rounded as-is. Either one is null when missing or invalid.
            return TiandituDrivingRouteResult(
                points = geometry,
                distanceMeters = document.firstNonNegativeInt("distance", multiplier = 1_000.0),
                durationSeconds = document.firstNonNegativeInt("duration"),
            )
        }

        // Returns the trimmed text of each node and drops blank ones.
        private fun NodeList.asTextValues(): List<String> =
            (0 until length)
                .mapNotNull { index -> item(index)?.textContent?.trim()?.takeIf(String::isNotEmpty) }

        // Only the first non-blank element is used. If it is not a number, or the scaled value is
        // negative, infinite or above Int.MAX_VALUE, the result is null even when later elements
        // hold valid values.
        private fun Document.firstNonNegativeInt(tag: String, multiplier: Double = 1.0): Int? =
            getElementsByTagName(tag)
                .asTextValues()
                .firstOrNull()
                ?.toDoubleOrNull()
                ?.times(multiplier)
                ?.takeIf { number -> number.isFinite() && number >= 0.0 && number <= Int.MAX_VALUE.toDouble() }
                ?.roundToInt()

        // Longitude comes first, matching the order of the route's orig, dest and mid fields.
        private fun TiandituServicePoint.toApiValue(): String =
            "${longitude.toApiNumber()},${latitude.toApiNumber()}"

        // Validates the point without converting it. The same instance is returned when both
        // coordinates are finite and in range and the reference is Tianditu or Wgs84.
        @Suppress("CyclomaticComplexMethod", "ComplexCondition")
        private fun TiandituServicePoint.normalizedForServiceRequest(): TiandituServicePoint {
            if (!longitude.isFinite() ||
                longitude !in -180.0..180.0 ||
                !latitude.isFinite() ||
                latitude !in -90.0..90.0 ||
                coordinateReference !in ServiceRequestReferences
            ) {
                throw invalidRequest()
            }
            return this
        }

        @Suppress("CyclomaticComplexMethod")
        private fun TiandituSearchBounds.requireValid() {
            if (!west.isFinite() ||
                west !in -180.0..180.0 ||
                !east.isFinite() ||
                east !in -180.0..180.0 ||
                !south.isFinite() ||
                south !in -90.0..90.0 ||
                !north.isFinite() ||
                north !in -90.0..90.0 ||
                south > north ||
                (!crossesAntimeridian && west > east) ||
                (crossesAntimeridian && west <= east)
            ) {
                throw invalidRequest()
            }
        }

        // A box from 170 to -170 becomes two boxes, 170 to 180 and -180 to -170, each without the
        // flag.
        private fun splitForSearch(bounds: TiandituSearchBounds): List<TiandituSearchBounds> {
            bounds.requireValid()
            if (!bounds.crossesAntimeridian) return listOf(bounds)
            return listOf(
                bounds.copy(east = 180.0, crossesAntimeridian = false),
                bounds.copy(west = -180.0, crossesAntimeridian = false),
            )
        }

        // The order sent is west, south, east, north.
        private fun TiandituSearchBounds.toApiValue(): String =
            listOf(west, south, east, north).joinToString(",") { value -> value.toApiNumber() }

        // The field must hold exactly one comma, be at most 96 characters, and give finite
        // coordinates in range. Anything else is malformed.
        private fun JsonObject.requiredPoint(field: String): TiandituServicePoint {
            val parts = requiredString(field, MaxCoordinateStringLength).split(',')
            if (parts.size != 2) throw malformedResponse()
            val longitude = parts[0].trim().toDoubleOrNull()
            val latitude = parts[1].trim().toDoubleOrNull()
            if (longitude == null || latitude == null) throw malformedResponse()
            if (!longitude.isFinite() || longitude !in -180.0..180.0 ||
                !latitude.isFinite() || latitude !in -90.0..90.0
            ) {
                throw malformedResponse()
            }
            return TiandituServicePoint(longitude, latitude, RouteCoordinateReference.Tianditu)
        }

        // A missing, blank or overlong field throws; values are never cut short here.
        private fun JsonObject.requiredString(
            field: String,
            maxLength: Int,
        ): String = stringValue(field)?.takeIf(String::isNotBlank)?.bounded(maxLength) ?: throw malformedResponse()

        // JsonNull is itself a JsonPrimitive, so it needs its own check. Numbers and booleans come
        // back as their text, trimmed, and empty text becomes null.
        private fun JsonObject.stringValue(field: String): String? {
            val primitive = this[field] as? JsonPrimitive ?: return null
            if (primitive == JsonNull) return null
            return primitive.content.trim().takeIf(String::isNotEmpty)
        }

        // Returns null when the field is missing, is not a primitive, or does not parse as an Int.
        private fun JsonObject.intValue(field: String): Int? {
            val primitive = this[field] as? JsonPrimitive ?: return null
            return primitive.intOrNull ?: primitive.content.toIntOrNull()
        }

        // A single object is treated as a one-element list, and null or a missing field gives an
        // empty list. A non-object array element or a bare primitive is malformed.
        private fun JsonObject.objectList(field: String): List<JsonObject> =
            when (val value = this[field]) {
                null, JsonNull -> emptyList()
                is JsonArray -> value.map { element -> element as? JsonObject ?: throw malformedResponse() }
                is JsonObject -> listOf(value)
                else -> throw malformedResponse()
            }

        // Throws instead of truncating, so one overlong text field rejects the whole reply.
        private fun String.bounded(maxLength: Int): String {
            if (length > maxLength) throw malformedResponse()
            return this
        }

        // The key is trimmed and must hold 1 to 256 characters. The error message never includes
        // the key.
        private fun normalizeApiKey(apiKey: String): String {
            val value = apiKey.trim()
            if (value.isEmpty() || value.length > MaxApiKeyLength) {
                throw TiandituServiceException(
                    code = TiandituServiceErrorCode.InvalidConfiguration,
                    retryable = false,
                    providerCode = null,
                    message = "天地图服务尚未正确配置",
                )
            }
            return value
        }

        // Items with a poiId are compared by that id only. Other items are compared by their
        // title, lowercased with all whitespace removed, plus coordinate tokens. The two sets are
        // separate, so an item with an id and one without never remove each other. The first
        // occurrence is kept.
        private fun List<TiandituSearchItem>.deduplicateItems(): List<TiandituSearchItem> {
            val seenIds = mutableSetOf<String>()
            val seenLocations = mutableSetOf<String>()
            return filter { item ->
                val providerId = item.poiId?.trim()?.takeIf(String::isNotEmpty)
                if (providerId != null) return@filter seenIds.add(providerId)
                val locationKey =
                    listOf(
                        item.title.trim().lowercase(Locale.ROOT).replace(WhitespacePattern, ""),
                        item.point.longitude.coordinateToken(),
                        item.point.latitude.coordinateToken(),
                    ).joinToString(separator = "|")
                seenLocations.add(locationKey)
            }
        }

        // The JSON text, request type and key become query parameters, which addQueryParameter
        // percent-encodes. Every request is a GET.
        private fun buildRequest(
            endpoint: HttpUrl,
            postStr: String,
            apiKey: String,
            type: String,
        ): Request {
            val url =
                endpoint.newBuilder()
                    .addQueryParameter("postStr", postStr)
                    .addQueryParameter("type", type)
                    .addQueryParameter("tk", apiKey)
                    .build()
            return Request.Builder().url(url).get().build()
        }

        // Refuses anything other than a GET to the base origin on one of the three endpoint paths,
        // and any URL with user info.
        private fun Request.requireAllowedRequest() {
            val url = url
            if (method != "GET" ||
                !url.hasServiceOrigin(serviceBaseUrl) ||
                url.encodedPath !in AllowedServicePaths ||
                url.username.isNotEmpty() ||
                url.password.isNotEmpty()
            ) {
                throw invalidRequest()
            }
        }

        // Only 401 and 403 replies are read. A body whose declared length exceeds 4096 bytes is
        // skipped. peekBody copies at most 4097 bytes, so an unknown length is still bounded and
        // the body stays unread. The code, or status.infocode, must be 1 to 32 digits. Any failure
        // gives null.
        internal fun Response.providerCodeOrNull(): String? {
            if (code !in ProviderErrorHttpCodes) return null
            return runCatching {
                val responseBody = body
                if (responseBody == null || responseBody.contentLength() > MaxErrorResponseBytes) {
                    return@runCatching null
                }
                val bytes = peekBody(MaxErrorResponseBytes + 1L).bytes()
                if (bytes.size > MaxErrorResponseBytes) return@runCatching null
                val text = String(bytes, Charsets.UTF_8)
                val root = json.parseToJsonElement(text) as? JsonObject ?: return@runCatching null
                (root.stringValue("code") ?: (root["status"] as? JsonObject)?.stringValue("infocode"))
                    ?.takeIf(ProviderCodePattern::matches)
                    ?.take(MaxProviderCodeLength)
            }.getOrNull()
        }

        // Returns null for 2xx. 429 and 5xx are retryable. Other codes, such as 404 or a 3xx that
        // is not followed because redirects are off, become a non-retryable UpstreamFailure.
        internal fun Response.toServiceExceptionOrNull(
            providerCode: String?,
        ): TiandituServiceException? {
            if (code in 200..299) return null
            return when (code) {
                401, 403 ->
                    if (providerCode != null && providerCode in ApplicationReviewProviderCodes) {
                        applicationReviewFailure(providerCode)
                    } else {
                        TiandituServiceException(
                            code = TiandituServiceErrorCode.PermissionDenied,
                            retryable = false,
                            providerCode = providerCode,
                            message = "天地图地点或路线服务权限不可用",
                        )
                    }

                429 -> TiandituServiceException(
                    code = TiandituServiceErrorCode.RateLimited,
                    retryable = true,
                    providerCode = null,
                    message = "天地图服务请求过于频繁，请稍后重试",
                )

                in 500..599 -> TiandituServiceException(
                    code = TiandituServiceErrorCode.UpstreamFailure,
                    retryable = true,
                    providerCode = null,
                    message = "天地图服务暂时不可用，请稍后重试",
                )

                else -> TiandituServiceException(
                    code = TiandituServiceErrorCode.UpstreamFailure,
                    retryable = false,
                    providerCode = null,
                    message = "天地图服务请求失败",
                )
            }
        }

        @Suppress("SwallowedException")
        internal fun IOException.toSafeServiceException(): TiandituServiceException {
            // SocketTimeoutException extends InterruptedIOException, so both tests lead to
            // Timeout. Every IOException maps to a retryable error.
            val timedOut = this is SocketTimeoutException || this is InterruptedIOException
            return TiandituServiceException(
                code = if (timedOut) {
                    TiandituServiceErrorCode.Timeout
                } else {
                    TiandituServiceErrorCode.Network
                },
                retryable = true,
                providerCode = null,
                message = if (timedOut) {
                    "天地图服务响应超时，请稍后重试"
                } else {
                    "网络暂时不可用，请稍后重试"
                },
            )
        }

        // For codes outside the review set, the provider code is passed on only when it is 1 to 32
        // digits.
        private fun providerFailure(providerCode: String): TiandituServiceException = when (providerCode) {
            in ApplicationReviewProviderCodes -> applicationReviewFailure(providerCode)
            else -> providerFailure(providerCode, providerCode.takeIf(ProviderCodePattern::matches)?.take(MaxProviderCodeLength))
        }

        // Permission codes are checked first, so "2006" becomes PermissionDenied rather than
        // InvalidRequest. "2001" gives a non-retryable InvalidRequest, while "5000" or a geocode
        // status "1" gives a retryable UpstreamFailure.
        private fun providerFailure(providerCode: String, safeProviderCode: String?): TiandituServiceException {
            val isPermissionError = providerCode in PermissionProviderCodes
            val isQuotaOrConsoleError = providerCode.startsWith("2")
            val isTerminalError = isPermissionError || isQuotaOrConsoleError
            return TiandituServiceException(
                code = when {
                    isPermissionError -> TiandituServiceErrorCode.PermissionDenied
                    isQuotaOrConsoleError -> TiandituServiceErrorCode.InvalidRequest
                    else -> TiandituServiceErrorCode.UpstreamFailure
                },
                retryable = !isTerminalError,
                providerCode = safeProviderCode,
                message = when {
                    isPermissionError -> "天地图地点或路线服务权限不可用"
                    isQuotaOrConsoleError -> "天地图服务拒绝了当前查询参数"
                    else -> "天地图服务暂时不可用，请稍后重试"
                },
            )
        }

        // Non-retryable, and the provider code is kept unchanged.
        private fun applicationReviewFailure(providerCode: String): TiandituServiceException =
            TiandituServiceException(
                code = TiandituServiceErrorCode.ApplicationReviewRejected,
                retryable = false,
                providerCode = providerCode,
                message = "天地图应用认证未通过，请在开放平台查看审核状态",
            )

        // Non-retryable and carries no provider code, so the caller must change the input.
        private fun invalidRequest(): TiandituServiceException = TiandituServiceException(
            code = TiandituServiceErrorCode.InvalidRequest,
            retryable = false,
            providerCode = null,
            message = "地图查询参数无效",
        )

        // Marked retryable because a later reply may parse.
        internal fun malformedResponse(): TiandituServiceException = TiandituServiceException(
            code = TiandituServiceErrorCode.MalformedResponse,
            retryable = true,
            providerCode = null,
            message = "天地图返回数据异常，请稍后重试",
        )

        // Marked retryable and carries no provider code.
        internal fun responseTooLarge(): TiandituServiceException = TiandituServiceException(
            code = TiandituServiceErrorCode.ResponseTooLarge,
            retryable = true,
            providerCode = null,
            message = "天地图返回数据超出安全上限",
        )

        // totalCount is 0 for the no-data code and null when the reply omits count.
        private data class ParsedSearchResponse(
            val items: List<TiandituSearchItem>,
            val suggestions: List<TiandituAdminSuggestion>,
            val totalCount: Int?,
        )

        // Holds the trimmed keyword, validated bounds, clamped level and checked point. regionCode
        // is either a six-digit code or the catalog's result.
        private data class NormalizedSearchRequest(
            val keyword: String,
            val bounds: TiandituSearchBounds,
            val level: Int,
            val aroundPoint: TiandituServicePoint?,
            val regionCode: String?,
        )

        companion object {
            private const val MaxApiKeyLength = 256
            private const val MaxTextLength = 256
            private const val MaxIdLength = 256
            private const val MaxAddressLength = 512
            private const val MaxCoordinateStringLength = 96
            private const val MaxProviderCodeLength = 32
            private const val MaxSuggestions = 12
            private const val MaxCombinedSearchResults = 60
            private const val MaxAdministrativeCompensationRequests = 2
            private const val MaxErrorResponseBytes = 4096L
            private const val MaxDrivingGeometryPointCount = 4_096
            private const val MinSearchLevel = 1
            private const val MaxSearchLevel = 18
            // One mebibyte, 1,048,576 bytes.
            internal const val MaxResponseBytes = 1024L * 1024L
            // Together with SearchPageSize this allows at most 40 primary results per search.
            internal const val MaxSearchPages = 2
            internal const val SearchPageSize = 20
            // The two antimeridian halves each fetch 10 results, 20 in total.
            private const val AntimeridianPageSize = 10
            internal const val NearbyRadiusMeters = 5_000

            private const val SearchSuccessCode = "1000"
            private const val NoSearchDataCode = "3001"
            // Type 4 is accepted but carries only suggestions.
            private val SupportedSearchResultTypes = setOf(1, 3, 4)
            /** The Tianditu web service; AppContainer can point the client at another base URL. */
            const val DefaultApiBaseUrl = "https://api.tianditu.gov.cn/"
            // Search points may use either reference; route stops are further limited to Tianditu
            // in normalizedPoints.
            private val ServiceRequestReferences =
                setOf(
                    RouteCoordinateReference.Tianditu,
                    RouteCoordinateReference.Wgs84,
                )

            // Region codes are six digits, while suggestion codes from the provider are nine
            // digits.
            private val RegionCodePattern = Regex("^[0-9]{6}$")
            private val TiandituCodePattern = Regex("^[0-9]{9}$")
            // Provider codes of 1 to 32 digits are the only ones passed on.
            private val ProviderCodePattern = Regex("^[0-9]{1,32}$")
            private val WhitespacePattern = Regex("\\s+")
            private val UnsafeXmlDeclarationPattern = Regex("<!\\s*(?:DOCTYPE|ENTITY)", RegexOption.IGNORE_CASE)
            // Matches unsigned or negative decimal numbers only.
            private val CoordinatePairPattern = Regex("(-?[0-9]+(?:\\.[0-9]+)?),(-?[0-9]+(?:\\.[0-9]+)?)")
            // These codes map to PermissionDenied.
            private val PermissionProviderCodes = setOf("101", "401", "403", "2006", "2007")
            private val ApplicationReviewProviderCodes = setOf("")
            // Only these HTTP statuses have their body read for a provider code.
            private val ProviderErrorHttpCodes = setOf(401, 403)

            // Compares scheme, host and port and rejects user info; the path is not compared here.
            private fun HttpUrl.hasServiceOrigin(base: HttpUrl): Boolean =
                scheme == base.scheme &&
                    host == base.host &&
                    port == base.port &&
                    username.isEmpty() &&
                    password.isEmpty()

            // The interceptor throws IOException for any non-GET request or any request to another
            // origin, and OkHttp reports that as a call failure.
            private fun tiandituHostPolicyInterceptor(base: HttpUrl) =
                Interceptor { chain ->
                    val request = chain.request()
                    if (request.method != "GET" || !request.url.hasServiceOrigin(base)) {
                        throw IOException("Tianditu request rejected by host policy")
                    }
                    chain.proceed(request)
                }

            /**
             * Creates the production client used for Tianditu requests, with redirects disabled.
             */
            @Suppress("MagicNumber")
            internal fun createTiandituHttpClient(base: HttpUrl): OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(tiandituHostPolicyInterceptor(base))
                .build()
        }
    }
