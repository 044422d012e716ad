// Stands in for OpenFreeMap's tile server (tiles.openfreemap.org): TileJSON, vector tiles, sprites, glyphs and the Natural Earth raster.
package com.talnovik.triptz.stubs.openfreemap

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * `OpenFreeMapStub().start().use { tiles -> ... tiles.baseUrl ... }`. The TileJSON names the real
 * host, as OpenFreeMap's does; the app fetches every checked URL from [baseUrl] instead. Vector
 * tiles carry a "place" layer with the [places] that fall inside the tile and a "park" layer with a
 * small square around each of them; JSON and protobuf
 * bodies are gzip-encoded when the request accepts it.
 */
class OpenFreeMapStub(
    val release: String = "20250122_001001_pt",
    private val places: List<Pair<String, Pair<Double, Double>>> = DefaultPlaces,
) : AutoCloseable {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Paths of the requests answered so far. */
    val requestedPaths: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** "http://127.0.0.1:PORT/", once started. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "OpenFreeMapStub is not started" }.address.port}/"

    fun start(port: Int = 0): OpenFreeMapStub = apply {
        val threads = Executors.newCachedThreadPool { task -> Thread(task, "openfreemap-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            setExecutor(threads)
            start()
        }
        executor = threads
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requestedPaths += path
        if (exchange.requestMethod != "GET") return exchange.reply(405, "text/plain", "method not allowed".encodeToByteArray())
        val tile = Regex("^/planet/([^/]+)/(\\d+)/(\\d+)/(\\d+)\\.pbf$").matchEntire(path)
        when {
            path == "/planet" -> exchange.reply(200, "application/json", tileJson().encodeToByteArray())
            tile != null && tile.groupValues[1] == release -> {
                val (z, x, y) = tile.groupValues.drop(2).map(String::toInt)
                exchange.reply(200, "application/vnd.mapbox-vector-tile", vectorTile(z, x, y))
            }
            // The index names a single 1×1 "dot" icon and the sheet is one pixel, unlike
            // OpenFreeMap's sprite, which holds the whole icon set of its styles, so any other
            // icon a style asks for is missing here.
            Regex("^/sprites/ofm_f384/ofm(@2x)?\\.json$").matches(path) ->
                exchange.reply(200, "application/json", """{"dot":{"x":0,"y":0,"width":1,"height":1,"pixelRatio":1}}""".encodeToByteArray())
            Regex("^/sprites/ofm_f384/ofm(@2x)?\\.png$").matches(path) -> exchange.reply(200, "image/png", png(0x1f9d6b))
            // Every Natural Earth raster tile, at any z/x/y, is the same one-pixel image of one
            // colour, whereas the real tiles are full-size relief pictures.
            Regex("^/natural_earth/ne2sr/\\d+/\\d+/\\d+\\.png$").matches(path) -> exchange.reply(200, "image/png", png(0xaad3df))
            Regex("^/fonts/Noto%20Sans%20(Regular|Bold|Italic)/\\d+-\\d+\\.pbf$").matches(path) -> {
                val stack = path.removePrefix("/fonts/").substringBefore('/').replace("%20", " ")
                exchange.reply(200, "application/x-protobuf", glyphs(stack, path.substringAfterLast('/').removeSuffix(".pbf")))
            }
            else -> exchange.reply(404, "text/plain", "not found".encodeToByteArray())
        }
    }

    private fun tileJson(): String =
        """{"tilejson":"3.0.0","name":"OpenFreeMap stand-in","minzoom":0,"maxzoom":14,""" +
            """"tiles":["https://tiles.openfreemap.org/planet/$release/{z}/{x}/{y}.pbf"],""" +
            """"vector_layers":[""" +
            OpenMapTilesLayers.joinToString(",") { """{"id":"$it","fields":{}}""" } + "]}"

    /** A Mapbox Vector Tile (v2, extent 4096) with one point feature per place inside tile z/x/y. */
    private fun vectorTile(z: Int, x: Int, y: Int): ByteArray {
        val scale = 1 shl z
        val layer = Proto()
        layer.varintField(15, 2)
        layer.stringField(1, "place")
        var id = 1L
        places.forEachIndexed { index, (_, lonLat) ->
            val worldX = (lonLat.first + 180.0) / 360.0 * scale
            val latRad = lonLat.second * PI / 180.0
            val worldY = (1.0 - ln(tan(latRad) + 1.0 / kotlin.math.cos(latRad)) / PI) / 2.0 * scale
            if (floor(worldX).toInt() != x || floor(worldY).toInt() != y) return@forEachIndexed
            val px = ((worldX - x) * 4096).toInt()
            val py = ((worldY - y) * 4096).toInt()
            val feature = Proto()
            feature.varintField(1, id)
            feature.packedField(2, listOf(0L, index.toLong(), 1L, places.size.toLong()))
            feature.varintField(3, 1)
            feature.packedField(4, listOf(9L, zigzag(px), zigzag(py)))
            layer.bytesField(2, feature.bytes())
            id++
        }
        // Keys and values are shared: every feature's "name" is its own value index, "class" is "city".
        layer.stringField(3, "name")
        layer.stringField(3, "class")
        places.forEach { (name, _) -> layer.bytesField(4, Proto().apply { stringField(1, name) }.bytes()) }
        layer.bytesField(4, Proto().apply { stringField(1, "city") }.bytes())
        layer.varintField(5, 4096)
        // Only the place and park layers are filled, though the TileJSON announces every
        // OpenMapTiles layer as the real one does, so a style that draws water, roads or buildings
        // from these tiles gets nothing, unlike with real tiles.
        return Proto().apply {
            bytesField(3, layer.bytes())
            bytesField(3, parkLayer(z, x, y))
        }.bytes()
    }

    /** One clockwise square polygon, about 0.02° each way, around every place inside the tile. */
    private fun parkLayer(z: Int, x: Int, y: Int): ByteArray {
        val scale = 1 shl z
        val layer = Proto()
        layer.varintField(15, 2)
        layer.stringField(1, "park")
        fun tilePixel(lon: Double, lat: Double): Pair<Int, Int> {
            val latRad = lat * PI / 180.0
            val worldX = (lon + 180.0) / 360.0 * scale
            val worldY = (1.0 - ln(tan(latRad) + 1.0 / kotlin.math.cos(latRad)) / PI) / 2.0 * scale
            return ((worldX - x) * 4096).toInt() to ((worldY - y) * 4096).toInt()
        }
        places.forEachIndexed { index, (_, lonLat) ->
            val (x0, y0) = tilePixel(lonLat.first - 0.02, lonLat.second + 0.02)
            val (x1, y1) = tilePixel(lonLat.first + 0.02, lonLat.second - 0.02)
            if (x1 < 0 || y1 < 0 || x0 > 4096 || y0 > 4096 || x1 == x0 || y1 == y0) return@forEachIndexed
            val feature = Proto()
            feature.varintField(1, index + 1L)
            feature.packedField(2, listOf(0L, 0L))
            feature.varintField(3, 3)
            feature.packedField(
                4,
                listOf(9L, zigzag(x0), zigzag(y0), 26L, zigzag(x1 - x0), 0L, 0L, zigzag(y1 - y0), zigzag(x0 - x1), 0L, 15L),
            )
            layer.bytesField(2, feature.bytes())
        }
        layer.stringField(3, "class")
        layer.bytesField(4, Proto().apply { stringField(1, "park") }.bytes())
        layer.varintField(5, 4096)
        return layer.bytes()
    }

    /** A glyph range with no glyphs: the font stack is known but draws nothing. */
    private fun glyphs(stack: String, range: String): ByteArray {
        // Only the stack and range names are echoed back, while a real OpenFreeMap glyph range
        // carries a bitmap for each code point it covers.
        val fontStack = Proto().apply {
            stringField(1, stack)
            stringField(2, range)
        }
        return Proto().apply { bytesField(1, fontStack.bytes()) }.bytes()
    }

    private fun png(rgb: Int): ByteArray {
        val image = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, rgb) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun HttpExchange.reply(status: Int, contentType: String, body: ByteArray) {
        val gzip = status == 200 && contentType != "image/png" &&
            requestHeaders.getFirst("Accept-Encoding").orEmpty().contains("gzip")
        val bytes = if (gzip) ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body) } }.toByteArray() else body
        responseHeaders.add("Content-Type", contentType)
        if (gzip) responseHeaders.add("Content-Encoding", "gzip")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun zigzag(value: Int): Long = ((value shl 1) xor (value shr 31)).toLong()

    /** Just enough protobuf writing for tiles and glyph ranges. */
    private class Proto {
        private val out = ByteArrayOutputStream()

        fun bytes(): ByteArray = out.toByteArray()

        private fun varint(value: Long) {
            var rest = value
            while (rest and 0x7fL.inv() != 0L) {
                out.write(((rest and 0x7f) or 0x80).toInt())
                rest = rest ushr 7
            }
            out.write(rest.toInt())
        }

        fun varintField(field: Int, value: Long) {
            varint((field shl 3).toLong())
            varint(value)
        }

        fun varintField(field: Int, value: Int) = varintField(field, value.toLong())

        fun bytesField(field: Int, value: ByteArray) {
            varint(((field shl 3) or 2).toLong())
            varint(value.size.toLong())
            out.write(value)
        }

        fun stringField(field: Int, value: String) = bytesField(field, value.encodeToByteArray())

        fun packedField(field: Int, values: List<Long>) {
            val packed = Proto().apply { values.forEach { varint(it) } }.bytes()
            bytesField(field, packed)
        }
    }

    companion object {
        /** The layers of the OpenMapTiles schema that OpenFreeMap's TileJSON announces; tiles here fill place and park. */
        val OpenMapTilesLayers: List<String> = listOf(
            "water", "waterway", "landcover", "landuse", "mountain_peak", "park", "boundary", "aeroway",
            "transportation", "building", "water_name", "transportation_name", "place", "housenumber", "poi", "aerodrome_label",
        )

        val DefaultPlaces: List<Pair<String, Pair<Double, Double>>> = listOf(
            "北京" to (116.4074 to 39.9042),
            "杭州" to (120.1551 to 30.2741),
            "成都" to (104.0665 to 30.5723),
            "昆明" to (102.8329 to 24.8801),
            "三亚" to (109.5119 to 18.2528),
        )
    }
}
