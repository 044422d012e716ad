// Stands in for the app's backend: the signed-in user's travel routes (drafts, editor, cover files, publishing), route likes and favourites, and the route-map place search gateway.
package com.talnovik.triptz.stubs.backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Routes are drafts (status 1) until published (status 2, public visibility 2). Likes and
 * favourites take a public route of the home feed ([openRouteListItem]) or a published user route.
 */
internal class RouteEndpoints(private val openRouteListItem: (id: String) -> JsonObject?) {
    private class MyRoute(val id: String, val ownerId: String, val shareSlug: String) {
        var name = "未命名路线"
        var description: String? = null
        var coverFileId: String? = null
        var remark: String? = null
        var regionCode: String? = null
        var infoTags: List<String> = emptyList()
        var highlightTags: List<String> = emptyList()
        var groups: List<JsonObject> = emptyList()
        var locations: List<JsonObject> = emptyList()
        var status = DraftStatus
        var visibility = PrivateVisibility
        var publishedAtUtc: String? = null
        val likedBy = mutableSetOf<String>()
    }

    private val myRoutes = mutableListOf<MyRoute>()
    private val files = mutableMapOf<String, UploadedFile>()
    /** Route ids each user favourited, newest last. */
    private val favorites = mutableMapOf<String, MutableList<String>>()
    private val likes = mutableMapOf<String, MutableSet<String>>()

    fun register(router: Router) {
        router.post("api/me/travel-routes/drafts") { call ->
            val user = call.requireUser()
            val route = MyRoute(UUID.randomUUID().toString(), user.id, "route-" + UUID.randomUUID().toString().take(8))
            myRoutes.add(route)
            JsonPrimitive(route.id)
        }
        router.get("api/me/travel-routes") { call ->
            val user = call.requireUser()
            call.paged(myRoutes.filter { it.ownerId == user.id }.reversed()) { it.toListJson(user.id) }
        }
        router.get("api/me/travel-routes/{id}/editor") { call -> ownRoute(call).toEditorJson() }
        router.put("api/me/travel-routes/{id}/editor") { call ->
            val route = ownRoute(call)
            save(route, call.body)
            null
        }
        router.get("api/me/travel-routes/{id}/view") { call ->
            val route = ownRoute(call)
            route.toDetailJson(route.ownerId)
        }
        router.post("api/me/travel-routes/{id}/publish") { call ->
            val route = ownRoute(call)
            val visibility = call.body.requireInt("visibility")
            if (visibility !in 1..PublicVisibility) badRequest("可见范围不正确")
            route.status = PublishedStatus
            route.visibility = visibility
            route.publishedAtUtc = Instant.now().toString()
            null
        }
        router.post("api/me/travel-routes/{id}/unpublish") { call ->
            val route = ownRoute(call)
            route.status = DraftStatus
            route.publishedAtUtc = null
            null
        }
        router.delete("api/me/travel-routes/{id}") { call ->
            val route = ownRoute(call)
            myRoutes.remove(route)
            favorites.values.forEach { it.remove(route.id) }
            null
        }
        router.post("api/me/travel-routes/{id}/cover-files") { call ->
            ownRoute(call)
            val kind = call.multipartFile("kind")?.bytes?.decodeToString()?.trim()
            if (kind != "route" && kind != "location") badRequest("图片用途不正确")
            val file = call.multipartFile("file") ?: badRequest("请选择图片")
            if (!file.contentType.startsWith("image/") || file.bytes.isEmpty()) badRequest("仅支持图片文件")
            if (file.bytes.size > MaxCoverBytes) badRequest("图片不能超过 10MB")
            val fileId = UUID.randomUUID().toString()
            files[fileId] = file
            buildJsonObject {
                put("fileId", fileId)
                put("url", fileUrl(fileId))
            }
        }
        router.getRaw("api/open/travel-route-files/{fileId}") { call ->
            val file = files[call.path("fileId")] ?: notFound("图片不存在")
            RawBody(file.contentType, file.bytes)
        }
        router.put("api/me/like-travel-routes/{id}") { call -> setLiked(call, true) }
        router.delete("api/me/like-travel-routes/{id}") { call -> setLiked(call, false) }
        router.put("api/me/favorite-travel-routes/{id}") { call -> setFavorited(call, true) }
        router.delete("api/me/favorite-travel-routes/{id}") { call -> setFavorited(call, false) }
        router.post("api/me/route-map/places/search") { call ->
            call.requireUser()
            val requestId = call.body.requireString("requestId")
            val query = call.body.requireString("query").trim()
            if (query.isEmpty() || query.length > 120) badRequest("搜索词需为 1-120 个字")
            val page = call.body["page"]?.let { call.body.requireInt("page") } ?: 1
            val pageSize = call.body["pageSize"]?.let { call.body.requireInt("pageSize") } ?: 20
            if (page !in 1..1000 || pageSize !in 1..50) badRequest("分页参数不正确")
            val matches = Places.filter { query in it.name || query in it.address }
            placePage(requestId, matches.drop((page - 1) * pageSize).take(pageSize), page, pageSize, matches.size > page * pageSize)
        }
        router.post("api/me/route-map/places/reverse") { call ->
            call.requireUser()
            val requestId = call.body.requireString("requestId")
            val longitude = call.body["longitude"]?.jsonPrimitive?.doubleOrNull ?: badRequest("缺少经度")
            val latitude = call.body["latitude"]?.jsonPrimitive?.doubleOrNull ?: badRequest("缺少纬度")
            val nearest = Places.minBy { (it.longitude - longitude) * (it.longitude - longitude) + (it.latitude - latitude) * (it.latitude - latitude) }
            placePage(requestId, listOf(nearest), 1, 1, false)
        }
        router.get("api/me/favorite-travel-routes") { call ->
            val user = call.requireUser()
            val items = favorites[user.id].orEmpty().reversed().mapNotNull { id ->
                publishedRoute(id)?.toListJson(user.id) ?: openRouteListItem(id)?.let { JsonObject(it + ("isFavorited" to JsonPrimitive(true))) }
            }
            call.paged(items) { it }
        }
    }

    private fun placePage(requestId: String, places: List<Place>, page: Int, pageSize: Int, hasMore: Boolean): JsonObject = buildJsonObject {
        put("requestId", requestId)
        put("items", JsonArray(places.map { place ->
            buildJsonObject {
                put("resultId", "place-" + sha256Hex(place.name.toByteArray()).take(32))
                put("coordinateReference", "wgs84")
                put("name", place.name)
                put("address", place.address)
                put("longitude", place.longitude)
                put("latitude", place.latitude)
                put("providerSource", "tianditu")
                put("adminCode", place.adminCode)
                put("adminName", place.adminName)
                put("cityCode", place.adminCode.take(4) + "00")
                put("cityName", place.cityName)
            }
        }))
        put("page", page)
        put("pageSize", pageSize)
        put("hasMore", hasMore)
    }

    /** [userId]'s like and favourite of the public route [routeId], with its like count. */
    fun interactions(routeId: String, userId: String?): Map<String, JsonElement> = mapOf(
        "isLiked" to JsonPrimitive(userId != null && userId in likes[routeId].orEmpty()),
        "isFavorited" to JsonPrimitive(userId != null && routeId in favorites[userId].orEmpty()),
    )

    /** Routes a trip may reference: the user's own ("mine") or favourited ("favorite") ones, either when [scope] is null. */
    fun tripReferenceRoutes(userId: String, scope: String?): List<JsonObject> {
        val mine = if (scope == null || scope == "mine") myRoutes.filter { it.ownerId == userId }.map { it to "mine" } else emptyList()
        val favourites = if (scope == null || scope == "favorite") favorites[userId].orEmpty().mapNotNull { publishedReferenceRoute(it, "favorite") } else emptyList()
        return mine.map { (route, source) ->
            buildJsonObject { put("travelRouteId", route.id); put("routeName", route.name); put("shareSlug", route.shareSlug); put("routeDescription", route.description); put("sourceScope", source) }
        } + favourites
    }

    /** A published route, a user's or a public one of the home feed, as a trip reference source; null when there is none. */
    fun publishedReferenceRoute(id: String, source: String = "published"): JsonObject? =
        (publishedRoute(id)?.let { Triple(it.name, it.shareSlug, it.description) }
            ?: openRouteListItem(id)?.let { Triple(it.getValue("name").jsonPrimitive.content, it.getValue("shareSlug").jsonPrimitive.content, it["description"]?.jsonPrimitive?.content) })
            ?.let { (name, shareSlug, description) ->
                buildJsonObject { put("travelRouteId", id); put("routeName", name); put("shareSlug", shareSlug); put("routeDescription", description); put("sourceScope", source) }
            }

    /** A published user route's public detail by its share slug. */
    fun sharedRouteDetail(slug: String): JsonObject? =
        myRoutes.firstOrNull { it.shareSlug == slug && it.status == PublishedStatus && it.visibility == PublicVisibility }
            ?.toDetailJson(null)

    private fun ownRoute(call: Call): MyRoute {
        val user = call.requireUser()
        return myRoutes.firstOrNull { it.id == call.path("id") && it.ownerId == user.id } ?: notFound("路线不存在")
    }

    private fun publishedRoute(id: String): MyRoute? = myRoutes.firstOrNull { it.id == id && it.status == PublishedStatus }

    private fun requirePublicRoute(id: String) {
        if (publishedRoute(id) == null && openRouteListItem(id) == null) notFound("路线不存在")
    }

    private fun setLiked(call: Call, liked: Boolean): JsonElement? {
        val user = call.requireUser()
        val id = call.path("id")
        requirePublicRoute(id)
        val users = likes.getOrPut(id) { mutableSetOf() }
        if (liked) users.add(user.id) else users.remove(user.id)
        return null
    }

    private fun setFavorited(call: Call, favorited: Boolean): JsonElement? {
        val user = call.requireUser()
        val id = call.path("id")
        requirePublicRoute(id)
        val list = favorites.getOrPut(user.id) { mutableListOf() }
        list.remove(id)
        if (favorited) list.add(id)
        return null
    }

    /** Days and locations are stored as sent; every location needs a day of this route and a coordinate. */
    private fun save(route: MyRoute, body: JsonObject) {
        val routeBody = body["route"] as? JsonObject ?: badRequest("缺少路线信息")
        val name = routeBody.requireString("name").trim()
        if (name.isEmpty() || name.length > 60) badRequest("路线名称需为 1-60 个字")
        val groups = (body["groups"] as? JsonArray ?: badRequest("缺少行程分组")).map { it.jsonObject }
        val locations = (body["locations"] as? JsonArray ?: badRequest("缺少地点")).map { it.jsonObject }
        val groupIds = groups.map { it.requireString("id") }
        if (groupIds.toSet().size != groupIds.size) badRequest("行程分组重复")
        val locationIds = locations.map { it.requireString("id") }
        if (locationIds.toSet().size != locationIds.size) badRequest("地点重复")
        locations.forEach { location ->
            if (location.requireString("groupId") !in groupIds) badRequest("地点所属分组不存在")
            location.string("parentId")?.let { if (it !in locationIds) badRequest("上级地点不存在") }
            val longitude = location["longitude"]?.jsonPrimitive?.doubleOrNull
            val latitude = location["latitude"]?.jsonPrimitive?.doubleOrNull
            if (longitude == null || latitude == null || longitude !in -180.0..180.0 || latitude !in -90.0..90.0) badRequest("地点坐标不正确")
            location.string("coverFileId")?.let { if (it !in files) badRequest("地点图片不存在") }
        }
        routeBody.string("coverFileId")?.let { if (it !in files) badRequest("封面图片不存在") }
        route.name = name
        route.description = routeBody.string("description")
        route.coverFileId = routeBody.string("coverFileId")
        route.remark = routeBody.string("remark")
        route.regionCode = routeBody.string("regionCode")
        route.infoTags = routeBody["infoTags"]?.let { routeBody.requireStringList("infoTags") }.orEmpty()
        route.highlightTags = routeBody["highlightTags"]?.let { routeBody.requireStringList("highlightTags") }.orEmpty()
        route.groups = groups
        route.locations = locations
    }

    private fun fileUrl(fileId: String?): String? = fileId?.let { "api/open/travel-route-files/$it" }

    private fun JsonObject.withCoverUrl(): JsonObject =
        JsonObject(this + ("coverUrl" to (fileUrl(string("coverFileId"))?.let(::JsonPrimitive) ?: JsonNull)))

    private fun MyRoute.toEditorJson(): JsonObject = buildJsonObject {
        put("route", buildJsonObject {
            put("name", name)
            put("description", description)
            put("coverFileId", coverFileId)
            put("coverUrl", fileUrl(coverFileId))
            put("remark", remark)
            put("regionCode", regionCode)
            put("infoTags", JsonArray(infoTags.map(::JsonPrimitive)))
            put("highlightTags", JsonArray(highlightTags.map(::JsonPrimitive)))
        })
        put("groups", JsonArray(groups))
        put("locations", JsonArray(locations.map { it.withCoverUrl() }))
        put("locationTypes", JsonArray(LocationTypes.map { (id, name) ->
            buildJsonObject {
                put("id", id)
                put("code", id)
                put("name", name)
                put("iconKey", id)
                put("builtIn", true)
            }
        }))
    }

    private fun MyRoute.toListJson(userId: String): JsonObject = buildJsonObject {
        put("id", id)
        put("name", name)
        put("shareSlug", shareSlug)
        put("description", description)
        put("coverUrl", fileUrl(coverFileId))
        put("infoTags", JsonArray(infoTags.map(::JsonPrimitive)))
        put("highlightTags", JsonArray(highlightTags.map(::JsonPrimitive)))
        put("dayCount", groups.size)
        put("locationCount", locations.size)
        put("isFavorited", id in favorites[userId].orEmpty())
        put("publishedAtUtc", publishedAtUtc)
    }

    private fun MyRoute.toDetailJson(userId: String?): JsonObject = buildJsonObject {
        put("id", id)
        put("name", name)
        put("shareSlug", shareSlug)
        put("description", description)
        put("coverUrl", fileUrl(coverFileId))
        put("infoTags", JsonArray(infoTags.map(::JsonPrimitive)))
        put("highlightTags", JsonArray(highlightTags.map(::JsonPrimitive)))
        put("groups", JsonArray(groups))
        put("locations", JsonArray(locations.map { location ->
            val typeName = LocationTypes.firstOrNull { it.first == location.string("locationTypeId") }?.second
            JsonObject(location.withCoverUrl() + ("locationTypeName" to (typeName?.let(::JsonPrimitive) ?: JsonNull)))
        }))
        put("status", status)
        put("visibility", visibility)
        put("likeCount", likes[id].orEmpty().size)
        put("isLiked", userId != null && userId in likes[id].orEmpty())
        put("isFavorited", userId != null && id in favorites[userId].orEmpty())
    }

    private class Place(
        val name: String, val address: String, val longitude: Double, val latitude: Double,
        val adminCode: String, val adminName: String, val cityName: String,
    )

    private companion object {
        /** The places the gateway search knows, in WGS84. */
        val Places = listOf(
            Place("灵隐寺", "浙江省杭州市西湖区法云弄1号", 120.1011, 30.2417, "330106", "西湖区", "杭州市"),
            Place("断桥残雪", "浙江省杭州市西湖区北山街", 120.1518, 30.2590, "330106", "西湖区", "杭州市"),
            Place("雷峰塔", "浙江省杭州市西湖区南山路15号", 120.1488, 30.2311, "330106", "西湖区", "杭州市"),
            Place("拱宸桥", "浙江省杭州市拱墅区拱宸桥", 120.1442, 30.3215, "330105", "拱墅区", "杭州市"),
            Place("故宫博物院", "北京市东城区景山前街4号", 116.3972, 39.9163, "110101", "东城区", "北京市"),
            Place("天坛公园", "北京市东城区天坛东里甲1号", 116.4109, 39.8822, "110101", "东城区", "北京市"),
            Place("大理古城南门", "云南省大理白族自治州大理市复兴路", 100.1627, 25.6890, "532901", "大理市", "大理白族自治州"),
            Place("双廊古镇", "云南省大理白族自治州大理市双廊镇", 100.1933, 25.9106, "532901", "大理市", "大理白族自治州"),
        )

        const val DraftStatus = 1
        const val PublishedStatus = 2
        const val PrivateVisibility = 1
        const val PublicVisibility = 2
        const val MaxCoverBytes = 10 * 1024 * 1024
        val LocationTypes = listOf("scenic" to "景点", "food" to "美食", "hotel" to "住宿", "transport" to "交通")
    }
}
