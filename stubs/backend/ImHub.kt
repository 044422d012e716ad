// Stands in for the app's backend: the IM realtime hub (ASP.NET Core SignalR's negotiate and long-polling transport, JSON protocol).
package com.talnovik.triptz.stubs.backend

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The hub at [Path]: `POST negotiate` hands a signed-in client a connection token and offers long
 * polling only; the client then polls `GET ?id=token` (held open until a frame is queued, answered
 * with a ping when nothing came) and sends frames with `POST ?id=token` (the handshake is answered,
 * pings and the rest are read and dropped); `DELETE ?id=token` ends the connection. [push] queues an
 * "im-event" invocation for every open connection of a user. Handlers run outside the backend's
 * lock, so a held poll never blocks the REST endpoints.
 */
class ImHub(private val userFor: (accessToken: String) -> StubUser?, private val log: (String) -> Unit) {
    private class Connection(val userId: String) {
        val frames = LinkedBlockingQueue<String>()
        @Volatile var polled = false
        @Volatile var closed = false
    }

    private val connections = ConcurrentHashMap<String, Connection>()

    /** Queues an "im-event" carrying [event] for each open connection of [userId]. */
    fun push(userId: String, event: JsonObject) {
        val frame = buildJsonObject {
            put("type", InvocationType)
            put("target", "im-event")
            put("arguments", JsonArray(listOf(event)))
        }.toString() + RecordSeparator
        connections.values.filter { it.userId == userId && !it.closed }.forEach { it.frames.add(frame) }
    }

    fun handle(exchange: HttpExchange) {
        exchange.use {
            val path = exchange.requestURI.path.trimEnd('/')
            val (status, body) = when {
                path == "$Path/negotiate" && exchange.requestMethod == "POST" -> negotiate(exchange)
                path != Path -> 404 to ""
                else -> {
                    val connection = connectionOf(exchange)
                    when {
                        connection == null -> 404 to ""
                        exchange.requestMethod == "GET" -> poll(connection)
                        exchange.requestMethod == "POST" -> receive(connection, exchange.requestBody.readBytes().decodeToString())
                        exchange.requestMethod == "DELETE" -> close(exchange, connection)
                        else -> 405 to ""
                    }
                }
            }
            log("${exchange.requestMethod} ${exchange.requestURI} -> $status")
            val bytes = body.encodeToByteArray()
            exchange.responseHeaders.set("Content-Type", if (body.startsWith("{\"negotiateVersion")) "application/json" else "text/plain")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        }
    }

    private fun negotiate(exchange: HttpExchange): Pair<Int, String> {
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            ?.takeIf { it.isNotEmpty() }?.let(userFor) ?: return 401 to ""
        val token = UUID.randomUUID().toString()
        connections[token] = Connection(user.id)
        return 200 to buildJsonObject {
            put("negotiateVersion", 1)
            put("connectionId", UUID.randomUUID().toString())
            put("connectionToken", token)
            put(
                "availableTransports",
                JsonArray(
                    listOf(
                        buildJsonObject {
                            put("transport", "LongPolling")
                            put("transferFormats", JsonArray(listOf(JsonPrimitive("Text"))))
                        },
                    ),
                ),
            )
        }.toString()
    }

    private fun connectionOf(exchange: HttpExchange): Connection? =
        exchange.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("id=") }?.substringAfter("id=")?.let(connections::get)

    /** The first poll opens the transport at once; later ones wait for frames, a ping after [PollHoldSeconds]. */
    private fun poll(connection: Connection): Pair<Int, String> {
        if (connection.closed) return 204 to ""
        if (!connection.polled) {
            connection.polled = true
            return 200 to ""
        }
        val first = connection.frames.poll(PollHoldSeconds, TimeUnit.SECONDS)
        if (connection.closed) return 204 to ""
        val frames = buildString {
            append(first ?: PingFrame)
            while (true) append(connection.frames.poll() ?: break)
        }
        return 200 to frames
    }

    private fun receive(connection: Connection, text: String): Pair<Int, String> {
        text.split(RecordSeparator).filter { it.isNotBlank() }.forEach { frame ->
            when {
                // The handshake request names a protocol; this hub speaks JSON only.
                "\"protocol\"" in frame -> connection.frames.add(
                    if ("\"json\"" in frame) "{}$RecordSeparator" else "{\"error\":\"Requested protocol is not available.\"}$RecordSeparator",
                )
                "\"type\":7" in frame.replace(" ", "") -> connection.closed = true
            }
        }
        return 200 to ""
    }

    private fun close(exchange: HttpExchange, connection: Connection): Pair<Int, String> {
        connection.closed = true
        connection.frames.add(PingFrame)
        connectionOf(exchange)?.let { connections.values.remove(it) }
        return 202 to ""
    }

    private companion object {
        const val Path = "/hubs/im"
        const val RecordSeparator = "\u001e"
        const val InvocationType = 1
        const val PingFrame = "{\"type\":6}\u001e"
        /**
         * A held poll waits at most 10 seconds here, where SignalR's
         * LongPollingOptions.PollTimeout defaults to 90 seconds, so clients poll this hub far more
         * often than they would a default ASP.NET Core server.
         */
        const val PollHoldSeconds = 10L
    }
}
