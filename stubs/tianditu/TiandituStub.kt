// Stands in for the Tianditu web service (api.tianditu.gov.cn: v2/search, geocoder, drive) on a small set of places.
package com.talnovik.triptz.stubs.tianditu

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * `TiandituStub().start().use { tianditu -> ... tianditu.baseUrl ... }`. Answers only requests that
 * carry [apiKey] as `tk` (others get HTTP 403 with provider code 101, as a wrong key does): search
 * finds places by name inside the map bound or around a point, the geocoder names the nearest
 * place, and drive returns a path through every stop in order.
 */
class TiandituStub(
    val apiKey: String = "stub-tianditu-key",
    private val places: List<Place> = DefaultPlaces,
) : AutoCloseable {
    /** One point of interest; [countyCode] is Tianditu's 9-digit admin code of its district. */
    class Place(
        val id: String,
        val name: String,
        val longitude: Double,
        val latitude: Double,
        val province: String,
        val city: String,
        val county: String,
        val countyCode: String,
        val road: String,
    ) {
        val address: String get() = "$province$city$county$road"
    }

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Paths of the requests answered so far, e.g. "/v2/search". */
    val requestedPaths: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** "http://127.0.0.1:PORT/", once started. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "TiandituStub is not started" }.address.port}/"

    fun start(port: Int = 0): TiandituStub = apply {
        val threads = Executors.newCachedThreadPool { task -> Thread(task, "tianditu-stub").apply { isDaemon = true } }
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
        val path = exchange.requestURI.path
        requestedPaths += path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
        if (exchange.requestMethod != "GET") return exchange.reply(405, "text/plain", "method not allowed")
        if (query["tk"] != apiKey) return exchange.reply(403, "application/json", """{"code":"101","msg":"权限验证失败"}""")
        val postStr = query["postStr"]?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
            ?: return exchange.reply(400, "application/json", """{"code":"400","msg":"postStr 格式不正确"}""")
        when (path) {
            "/v2/search" -> exchange.reply(200, "application/json", search(postStr).toString())
            "/geocoder" -> exchange.reply(200, "application/json", geocode(postStr).toString())
            "/drive" -> exchange.reply(200, "application/xml", drive(postStr))
            else -> exchange.reply(404, "text/plain", "not found")
        }
    }

    private fun search(postStr: JsonObject): JsonObject {
        val keyword = postStr.text("keyWord").orEmpty()
        val start = postStr.text("start")?.toIntOrNull() ?: 0
        val count = postStr.text("count")?.toIntOrNull() ?: 10
        // A place matches only when its name contains the keyword as a plain substring, and an
        // empty keyword matches nothing, unlike Tianditu's real search, which is a ranked
        // full-text search, so keywords that find results there can get infocode 3001 here.
        val matches = places.filter { keyword.isNotEmpty() && it.name.contains(keyword) }.filter { place ->
            when (postStr.text("queryType")) {
                "3" -> {
                    val (lon, lat) = lonLat(postStr.text("pointLonlat")) ?: return@filter false
                    distanceMeters(lon, lat, place.longitude, place.latitude) <=
                        (postStr.text("queryRadius")?.toDoubleOrNull() ?: 5_000.0)
                }
                else -> {
                    // Every queryType other than 3 is answered as a map-bound search here, so a
                    // request without a four-number mapBound matches nothing, whereas the real
                    // service offers further query types.
                    val bound = postStr.text("mapBound")?.split(',')?.mapNotNull(String::toDoubleOrNull)
                    val specify = postStr.text("specify")?.trimEnd('0')
                    bound != null && bound.size == 4 &&
                        place.longitude in bound[0]..bound[2] && place.latitude in bound[1]..bound[3] &&
                        (specify == null || place.countyCode.startsWith(specify))
                }
            }
        }
        if (matches.isEmpty()) return buildJsonObject { putJsonObject("status") { put("infocode", 3001); put("cndesc", "没有找到相关数据") } }
        return buildJsonObject {
            putJsonObject("status") { put("infocode", 1000); put("cndesc", "返回结果正常") }
            put("resultType", 1)
            put("count", matches.size)
            put("pois", buildJsonArray {
                matches.drop(start).take(count).forEach { place ->
                    add(buildJsonObject {
                        put("name", place.name)
                        put("hotPointID", place.id)
                        put("lonlat", "${place.longitude},${place.latitude}")
                        put("address", place.address)
                        put("province", place.province)
                        put("city", place.city)
                        put("county", place.county)
                        put("countyCode", place.countyCode)
                    })
                }
            })
        }
    }

    private fun geocode(postStr: JsonObject): JsonObject {
        val lon = postStr.text("lon")?.toDoubleOrNull()
        val lat = postStr.text("lat")?.toDoubleOrNull()
        if (lon == null || lat == null) return buildJsonObject { put("status", "1"); put("msg", "参数错误") }
        // The nearest of the few configured places names any point, however far away it lies,
        // while the real geocoder describes the address that is actually at the point.
        val place = places.minBy { distanceMeters(lon, lat, it.longitude, it.latitude) }
        return buildJsonObject {
            put("status", "0")
            put("msg", "ok")
            putJsonObject("result") {
                put("formatted_address", "${place.address}${place.name}附近")
                putJsonObject("location") { put("lon", lon); put("lat", lat) }
                putJsonObject("addressComponent") {
                    put("address", place.address)
                    put("province", place.province)
                    put("city", place.city)
                    put("county", place.county)
                    put("county_code", place.countyCode)
                    put("road", place.road)
                    put("poi", place.name)
                }
            }
        }
    }

    /** A path that runs east-west, then north-south between consecutive stops, so it passes each stop. */
    private fun drive(postStr: JsonObject): String {
        val stops = listOfNotNull(lonLat(postStr.text("orig"))) +
            postStr.text("mid").orEmpty().split(';').mapNotNull(::lonLat) +
            listOfNotNull(lonLat(postStr.text("dest")))
        if (stops.size < 2) return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><error>参数错误</error></result>"
        // The legs ignore roads entirely, unlike the real drive service, whose route follows the
        // road network.
        val path = mutableListOf(stops.first())
        stops.zipWithNext { from, to ->
            path += to.first to from.second
            path += to
        }
        val meters = path.zipWithNext { a, b -> distanceMeters(a.first, a.second, b.first, b.second) }.sum()
        // The duration is the path length divided by a fixed speed: walking pace for style 3 and
        // 11 m/s for every other style. The real service instead estimates time along the roads it
        // routes over.
        val metersPerSecond = if (postStr.text("style") == "3") 1.3 else 11.0
        val line = path.joinToString(";") { (lon, lat) -> "$lon,$lat" }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result orig=\"${postStr.text("orig")}\" dest=\"${postStr.text("dest")}\">" +
            "<distance>${"%.3f".format(meters / 1000)}</distance><duration>${(meters / metersPerSecond).toInt()}</duration>" +
            "<routelatlon>$line;</routelatlon></result>"
    }

    private fun HttpExchange.reply(status: Int, contentType: String, body: String) {
        val bytes = body.encodeToByteArray()
        responseHeaders.add("Content-Type", "$contentType; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

    private fun lonLat(value: String?): Pair<Double, Double>? {
        val parts = value?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() } ?: return null
        return if (parts.size == 2) parts[0] to parts[1] else null
    }

    private fun distanceMeters(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }

    companion object {
        val DefaultPlaces: List<Place> = listOf(
            Place("tdt-hz-01", "西湖", 120.1487, 30.2425, "浙江省", "杭州市", "西湖区", "156330106", "龙井路"),
            Place("tdt-hz-02", "灵隐寺", 120.1012, 30.2408, "浙江省", "杭州市", "西湖区", "156330106", "法云弄"),
            Place("tdt-hz-03", "河坊街", 120.1693, 30.2437, "浙江省", "杭州市", "上城区", "156330102", "河坊街"),
            Place("tdt-nb-01", "天一阁", 121.5398, 29.8716, "浙江省", "宁波市", "海曙区", "156330203", "天一街"),
            Place("tdt-bj-01", "故宫博物院", 116.3972, 39.9163, "北京市", "北京市", "东城区", "156110101", "景山前街"),
            Place("tdt-bj-02", "颐和园", 116.2755, 39.9999, "北京市", "北京市", "海淀区", "156110108", "新建宫门路"),
            Place("tdt-cd-01", "武侯祠", 104.0481, 30.6463, "四川省", "成都市", "武侯区", "156510107", "武侯祠大街"),
            Place("tdt-km-01", "翠湖公园", 102.7056, 25.0497, "云南省", "昆明市", "五华区", "156530102", "翠湖南路"),
            Place("tdt-lj-01", "丽江古城", 100.2341, 26.8765, "云南省", "丽江市", "古城区", "156530702", "新华街"),
            Place("tdt-dl-01", "大理古城", 100.1637, 25.6965, "云南省", "大理白族自治州", "大理市", "156532901", "复兴路"),
            Place("tdt-sy-01", "亚龙湾", 109.6459, 18.2270, "海南省", "三亚市", "吉阳区", "156460203", "亚龙湾路"),
        )
    }
}
