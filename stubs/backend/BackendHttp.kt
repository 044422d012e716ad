// Stands in for the app's backend: routing, the JSON envelope and request helpers of the stub server.
package com.talnovik.triptz.stubs.backend

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** A failed call, answered with HTTP [httpStatus] and the body {"code":code,"message":message}. */
class ApiError(val code: Int, override val message: String, val httpStatus: Int = code) : RuntimeException(message)

fun badRequest(message: String): Nothing = throw ApiError(400, message)

fun notFound(message: String): Nothing = throw ApiError(404, message)

fun unauthorized(): Nothing = throw ApiError(401, "登录状态已失效，请重新登录")

/** An answer outside the envelope, e.g. a file download. */
class RawBody(val contentType: String, val bytes: ByteArray)

/** One file of a multipart upload. */
class UploadedFile(val fileName: String, val contentType: String, val bytes: ByteArray)

/** One request as a handler sees it. */
class Call internal constructor(
    private val exchange: HttpExchange,
    private val pathParams: Map<String, String>,
    private val resolveUser: (accessToken: String) -> StubUser?,
) {
    private val queryParams: Map<String, String> by lazy { parseQuery(exchange.requestURI.rawQuery) }

    /** The request body, read once so a multipart body can give up several parts. */
    private val rawBody: ByteArray by lazy { exchange.requestBody.readBytes() }

    /** The JSON body; a missing or malformed one is bad input. */
    val body: JsonObject by lazy {
        val text = rawBody.decodeToString()
        runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            ?: badRequest("请求格式不正确")
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The file part [name] of a multipart/form-data body, or null when there is none. */
    fun multipartFile(name: String): UploadedFile? {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: badRequest("请求格式不正确")
        // ISO-8859-1 maps every byte to one char, so the file bytes survive the split unchanged.
        val text = rawBody.toString(Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).firstNotNullOfOrNull { part ->
            val headers = part.substringBefore("\r\n\r\n")
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }
                ?: return@firstNotNullOfOrNull null
            if ("name=\"$name\"" !in disposition) return@firstNotNullOfOrNull null
            UploadedFile(
                fileName = disposition.substringAfter("filename=\"", "").substringBefore('"'),
                contentType = headers.lines().firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }
                    ?.substringAfter(':')?.trim() ?: "application/octet-stream",
                bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1),
            )
        }
    }

    fun path(name: String): String = pathParams.getValue(name)

    /** A query parameter, trimmed; blank counts as absent. */
    fun query(name: String): String? = queryParams[name]?.trim()?.takeIf { it.isNotEmpty() }

    fun requireQuery(name: String): String = query(name) ?: badRequest("缺少参数 $name")

    fun queryInt(name: String): Int? = query(name)?.let { it.toIntOrNull() ?: badRequest("参数 $name 格式不正确") }

    /** The user of the Bearer access token, or a 401 answer. */
    fun requireUser(): StubUser =
        header("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            ?.let(resolveUser) ?: unauthorized()

    /** The client build from the platform, versionCode and versionName query parameters. */
    fun clientVersion(): ClientVersion {
        val platform = requireQuery("platform").lowercase()
        if (!PlatformPattern.matches(platform)) badRequest("客户端平台不正确")
        val versionCode = queryInt("versionCode")?.takeIf { it > 0 } ?: badRequest("客户端版本号不正确")
        return ClientVersion(platform, versionCode, requireQuery("versionName"))
    }

    /** One page of [items] by the page (from 1) and pageSize (1..100) parameters, shaped as the app's PagedResult. */
    fun <T> paged(items: List<T>, encode: (T) -> JsonElement): JsonObject {
        val page = queryInt("page") ?: 1
        val pageSize = queryInt("pageSize") ?: 20
        if (page < 1 || pageSize !in 1..100) badRequest("分页参数不正确")
        val skip = minOf((page - 1).toLong() * pageSize, items.size.toLong()).toInt()
        return buildJsonObject {
            put("items", JsonArray(items.drop(skip).take(pageSize).map(encode)))
            put("total", items.size)
            put("page", page)
            put("pageSize", pageSize)
        }
    }

    private companion object {
        val PlatformPattern = Regex("^[a-z0-9][a-z0-9._-]{0,29}$")

        fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                val name = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
            }
    }
}

data class ClientVersion(val platform: String, val versionCode: Int, val versionName: String)

/** Routes "METHOD path" to handlers; a path segment "{name}" matches any one segment. */
class Router internal constructor(
    private val lock: Any,
    private val log: (String) -> Unit,
    private val resolveUser: (accessToken: String) -> StubUser?,
) {
    private class Route(val method: String, val segments: List<String>, val handle: (Call) -> Any?) {
        val literalCount = segments.count { !it.startsWith("{") }
    }

    private val routes = mutableListOf<Route>()

    /** Handlers return the envelope's data; null answers data null. */
    fun get(pattern: String, handler: (Call) -> JsonElement?) = add("GET", pattern, handler)

    fun post(pattern: String, handler: (Call) -> JsonElement?) = add("POST", pattern, handler)

    fun put(pattern: String, handler: (Call) -> JsonElement?) = add("PUT", pattern, handler)

    fun delete(pattern: String, handler: (Call) -> JsonElement?) = add("DELETE", pattern, handler)

    fun getRaw(pattern: String, handler: (Call) -> RawBody) = add("GET", pattern, handler)

    private fun add(method: String, pattern: String, handle: (Call) -> Any?) {
        routes += Route(method, segmentsOf(pattern), handle)
    }

    internal fun handle(exchange: HttpExchange) {
        val (status, contentType, bytes) = try {
            answer(exchange)
        } catch (error: ApiError) {
            Triple(error.httpStatus, JsonType, failureBody(error.code, error.message))
        } catch (error: Exception) {
            log("${exchange.requestURI}: $error")
            Triple(500, JsonType, failureBody(500, "服务暂时不可用，请稍后重试"))
        }
        val client = listOfNotNull(
            exchange.requestHeaders.getFirst("X-Triptz-Platform"),
            exchange.requestHeaders.getFirst("X-Triptz-Version-Code"),
            exchange.requestHeaders.getFirst("X-Triptz-Version-Name"),
        ).joinToString("/")
        log("${exchange.requestMethod} ${exchange.requestURI} -> $status" + if (client.isEmpty()) "" else " [$client]")
        exchange.use {
            it.responseHeaders.set("Content-Type", contentType)
            it.sendResponseHeaders(status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun answer(exchange: HttpExchange): Triple<Int, String, ByteArray> {
        val segments = segmentsOf(exchange.requestURI.path)
        val matches = routes.mapNotNull { route -> match(route, segments)?.let { route to it } }
        if (matches.isEmpty()) notFound("接口不存在")
        val (route, params) = matches.filter { it.first.method == exchange.requestMethod }
            .maxByOrNull { it.first.literalCount }
            ?: throw ApiError(405, "请求方法不支持")
        val result = synchronized(lock) { route.handle(Call(exchange, params, resolveUser)) }
        return if (result is RawBody) {
            Triple(200, result.contentType, result.bytes)
        } else {
            val envelope = buildJsonObject {
                put("code", 0)
                put("message", "success")
                put("data", result as JsonElement? ?: JsonNull)
            }
            Triple(200, JsonType, envelope.toString().encodeToByteArray())
        }
    }

    private fun match(route: Route, segments: List<String>): Map<String, String>? {
        if (route.segments.size != segments.size) return null
        val params = mutableMapOf<String, String>()
        route.segments.zip(segments).forEach { (pattern, actual) ->
            when {
                pattern.startsWith("{") -> params[pattern.trim('{', '}')] = actual
                pattern != actual -> return null
            }
        }
        return params
    }

    private fun failureBody(code: Int, message: String): ByteArray =
        buildJsonObject {
            put("code", code)
            put("message", message)
        }.toString().encodeToByteArray()

    private companion object {
        const val JsonType = "application/json; charset=utf-8"

        fun segmentsOf(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }
    }
}

fun JsonObject.string(name: String): String? =
    (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }

fun JsonObject.requireString(name: String): String = string(name) ?: badRequest("缺少参数 $name")

fun JsonObject.requireInt(name: String): Int =
    (get(name) as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: badRequest("参数 $name 格式不正确")

fun JsonObject.requireStringList(name: String): List<String> =
    (get(name) as? JsonArray)?.map { item ->
        (item as? JsonPrimitive)?.takeIf { it.isString }?.content ?: badRequest("参数 $name 格式不正确")
    } ?: badRequest("缺少参数 $name")

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
