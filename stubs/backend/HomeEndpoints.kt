// Stands in for the app's backend: the public home feeds (CMS contents, their categories and comments, public travel routes),
// and the signed-in content calls (likes, favourites, comments, my contents, image uploads).
package com.talnovik.triptz.stubs.backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class HomeEndpoints(
    /** A published user route's detail by share slug, from the routes area; null when there is none. */
    private val sharedRoute: (slug: String) -> JsonObject? = { null },
    /** The signed-in user's like and favourite state of a public route, from the routes area. */
    private val routeInteractions: (routeId: String, userId: String?) -> Map<String, JsonElement> = { _, _ -> emptyMap() },
) {
    private class Category(val slug: String, val name: String, val sort: Int)

    private class Comment(val id: String, val user: String, val content: String, val createdAtUtc: String, val likeCount: Int)

    /** sourceType 0 is platform content (PGC), 1 user content (UGC). */
    private class Content(
        val id: String,
        val title: String,
        val sourceType: Int,
        val summary: String,
        val categorySlug: String,
        val regionCode: String,
        val regionName: String,
        val regionFullName: String,
        val authorName: String,
        val publishedAtUtc: String,
        val viewCount: Int,
        var likeCount: Int,
        var favoriteCount: Int,
        val tags: List<String>,
        val paragraphs: List<String>,
        val comments: MutableList<Comment> = mutableListOf(),
        val likedBy: MutableSet<String> = mutableSetOf(),
        val favoritedBy: MutableSet<String> = mutableSetOf(),
    )

    private class Location(val name: String, val type: String, val longitude: Double, val latitude: Double, val address: String, val startTime: String? = null)

    private class Day(val name: String, val remark: String, val locations: List<Location>)

    private class Route(
        val id: String,
        val name: String,
        val shareSlug: String,
        val description: String,
        val regionCode: String,
        val regionName: String,
        val regionFullName: String,
        val infoTags: List<String>,
        val highlightTags: List<String>,
        val likeCount: Int,
        val days: List<Day>,
    )

    private val categories = listOf(
        Category("guides", "旅行攻略", 1),
        Category("food", "美食探店", 2),
        Category("travelogue", "游记", 3),
    )

    private val contents = listOf(
        Content(
            "8f3c2a10-5b7e-4c1d-9a20-000000000001", "西湖环湖慢行：一天走完苏堤白堤", 0,
            "从断桥出发，沿白堤、孤山到苏堤，一天看尽西湖四面。", "guides",
            "330106", "西湖区", "浙江省/杭州市/西湖区", "Triptz 编辑部", "2026-04-20T08:00:00Z", 12800, 960, 410,
            listOf("西湖", "步行", "一日游"),
            listOf("清晨七点前的断桥人最少，沿白堤走到孤山大约四十分钟。", "午后从苏堤南端的花港观鱼往北走，六座桥各有看头。"),
            mutableListOf(
                Comment("comment-hz-1", "阿棠", "苏堤早上骑车也很舒服。", "2026-04-21T02:10:00Z", 12),
                Comment("comment-hz-2", "小七", "收藏了，五一去试试。", "2026-04-22T09:40:00Z", 3),
            ),
        ),
        Content(
            "8f3c2a10-5b7e-4c1d-9a20-000000000002", "龙井村喝茶，九溪十八涧徒步", 1,
            "茶园里坐一下午，再沿溪水走到钱塘江边。", "travelogue",
            "330100", "杭州市", "浙江省/杭州市", "山野阿青", "2026-04-18T06:30:00Z", 4300, 520, 180,
            listOf("龙井", "徒步", "喝茶"),
            listOf("龙井村的农家茶室大多可以坐一下午，明前茶要提前问价。", "九溪这段路平缓，全程两小时左右，雨后要注意湿滑。"),
        ),
        Content(
            "8f3c2a10-5b7e-4c1d-9a20-000000000003", "杭州本地人的面馆清单", 1,
            "片儿川、虾爆鳝，早上七点就开门的老面馆。", "food",
            "330105", "拱墅区", "浙江省/杭州市/拱墅区", "吃面的老杭", "2026-04-10T23:00:00Z", 8600, 700, 390,
            listOf("美食", "面馆", "早餐"),
            listOf("片儿川的笋片和雪菜是灵魂，点单时可以要求多加浇头。"),
        ),
        Content(
            "8f3c2a10-5b7e-4c1d-9a20-000000000004", "洱海骑行：从才村到双廊", 0,
            "沿洱海西岸生态廊道骑行，沿途在喜洲停留。", "guides",
            "532900", "大理白族自治州", "云南省/大理白族自治州", "Triptz 编辑部", "2026-04-15T03:00:00Z", 15200, 1300, 820,
            listOf("洱海", "骑行", "大理"),
            listOf("才村码头可以租电动车，生态廊道全程平坦。", "喜洲古镇的破酥粑粑值得停下来吃一个。"),
        ),
        Content(
            "8f3c2a10-5b7e-4c1d-9a20-000000000005", "大理古城的慢早餐", 1,
            "饵丝、乳扇和一杯咖啡，古城的早晨从九点开始。", "food",
            "532901", "大理市", "云南省/大理白族自治州/大理市", "苍山脚下", "2026-04-08T01:20:00Z", 2900, 260, 90,
            listOf("大理古城", "早餐"),
            listOf("人民路上的早餐铺子九点以后才陆续开门，不必赶早。"),
        ),
        Content(
            "8f3c2a10-5b7e-4c1d-9a20-000000000006", "故宫开放区全攻略", 0,
            "中轴线、东西六宫和珍宝馆，半天怎么走不走回头路。", "guides",
            "110101", "东城区", "北京市/东城区", "Triptz 编辑部", "2026-04-12T00:00:00Z", 22100, 2100, 1500,
            listOf("故宫", "北京", "博物馆"),
            listOf("午门进、神武门出，先走中轴线再转东西六宫。"),
        ),
    )

    private val routes = listOf(
        Route(
            "route-hz-west-lake", "杭州西湖两日经典线", "hangzhou-west-lake-2d",
            "第一天环湖，第二天上灵隐、下龙井。", "330100", "杭州市", "浙江省/杭州市",
            listOf("2天", "步行为主"), listOf("西湖", "灵隐寺"), 320,
            listOf(
                Day("第一天", "环湖慢行", listOf(
                    Location("断桥残雪", "景点", 120.1518, 30.2590, "杭州市西湖区北山街", "08:00"),
                    Location("苏堤春晓", "景点", 120.1436, 30.2436, "杭州市西湖区苏堤", "10:30"),
                    Location("雷峰塔", "景点", 120.1488, 30.2311, "杭州市西湖区南山路15号", "15:00"),
                )),
                Day("第二天", "灵隐与龙井", listOf(
                    Location("灵隐寺", "寺庙", 120.1011, 30.2417, "杭州市西湖区法云弄1号", "08:30"),
                    Location("龙井村", "茶园", 120.1223, 30.2291, "杭州市西湖区龙井路", "13:30"),
                )),
            ),
        ),
        Route(
            "route-hz-canal", "运河夜游一日线", "hangzhou-grand-canal-1d",
            "拱宸桥、桥西历史街区和运河夜航船。", "330105", "拱墅区", "浙江省/杭州市/拱墅区",
            listOf("1天", "夜游"), listOf("大运河"), 140,
            listOf(
                Day("第一天", "运河一线", listOf(
                    Location("拱宸桥", "古桥", 120.1442, 30.3215, "杭州市拱墅区拱宸桥", "16:00"),
                    Location("桥西历史街区", "街区", 120.1425, 30.3196, "杭州市拱墅区小河路", "17:30"),
                    Location("武林门码头", "码头", 120.1622, 30.2781, "杭州市拱墅区环城北路", "19:30"),
                )),
            ),
        ),
        Route(
            "route-dl-erhai", "大理洱海三日环线", "dali-erhai-3d",
            "古城、喜洲、双廊，三天绕洱海一圈。", "532900", "大理白族自治州", "云南省/大理白族自治州",
            listOf("3天", "自驾"), listOf("洱海", "古城"), 510,
            listOf(
                Day("第一天", "大理古城", listOf(
                    Location("大理古城南门", "城门", 100.1627, 25.6890, "大理市复兴路", "10:00"),
                    Location("崇圣寺三塔", "景点", 100.1489, 25.7106, "大理市大理镇", "14:00"),
                )),
                Day("第二天", "西岸", listOf(
                    Location("喜洲古镇", "古镇", 100.1306, 25.8512, "大理市喜洲镇", "09:30"),
                )),
                Day("第三天", "东岸", listOf(
                    Location("双廊古镇", "古镇", 100.1933, 25.9106, "大理市双廊镇", "10:00"),
                    Location("小普陀", "景点", 100.2296, 25.8296, "大理市海东镇", "15:00"),
                )),
            ),
        ),
        Route(
            "route-bj-axis", "北京中轴线两日游", "beijing-central-axis-2d",
            "从永定门走到钟鼓楼，两天看完中轴线。", "110100", "北京市", "北京市",
            listOf("2天", "地铁可达"), listOf("故宫", "中轴线"), 760,
            listOf(
                Day("第一天", "南段", listOf(
                    Location("天坛公园", "公园", 116.4109, 39.8822, "北京市东城区天坛东里甲1号", "08:30"),
                    Location("天安门广场", "城市地标", 116.3975, 39.9034, "北京市东城区长安街", "14:00"),
                )),
                Day("第二天", "北段", listOf(
                    Location("故宫博物院", "博物馆", 116.3972, 39.9163, "北京市东城区景山前街4号", "09:00"),
                    Location("钟鼓楼", "古建筑", 116.3948, 39.9408, "北京市东城区钟楼湾胡同", "16:00"),
                )),
            ),
        ),
    )

    /** A content a signed-in user wrote; status 1 is a draft, 2 waits for review. */
    private class MyContent(
        val id: String,
        val ownerId: String,
        val authorName: String,
        val title: String,
        val summary: String?,
        val bodyText: String,
        val regionCode: String?,
        val categoryId: String?,
        val visibility: Int,
        val status: Int,
        val assetFileIds: List<String>,
        val createdAtUtc: String,
    )

    private class Asset(val fileId: String, val fileName: String, val contentType: String, val bytes: ByteArray)

    private val myContents = mutableListOf<MyContent>()
    private val assets = LinkedHashMap<String, Asset>()

    fun register(router: Router) {
        router.get("api/open/cms/categories/tree") { JsonArray(categories.map { it.toJson() }) }
        router.get("api/open/cms/contents") { call ->
            val regionCode = call.query("regionCode")
            val keyword = call.query("keyword")
            val categorySlug = call.query("categorySlug")
            call.paged(
                contents.filter { content ->
                    (regionCode == null || regionContains(regionCode, content.regionCode)) &&
                        (categorySlug == null || content.categorySlug == categorySlug) &&
                        (keyword == null || content.matches(keyword))
                }.sortedByDescending { it.publishedAtUtc },
            ) { it.toListJson() }
        }
        router.get("api/open/cms/contents/{id}") { call ->
            val userId = runCatching { call.requireUser().id }.getOrNull()
            contentFor(call).toDetailJson(userId)
        }
        router.get("api/open/cms/contents/{id}/comments") { call ->
            call.paged(contentFor(call).comments.sortedByDescending { it.createdAtUtc }) { it.toJson() }
        }
        router.put("api/me/like-cms-contents/{id}") { call -> setLiked(call, true) }
        router.delete("api/me/like-cms-contents/{id}") { call -> setLiked(call, false) }
        router.put("api/me/favorite-cms-contents/{id}") { call -> setFavorited(call, true) }
        router.delete("api/me/favorite-cms-contents/{id}") { call -> setFavorited(call, false) }
        router.get("api/me/favorite-cms-contents") { call ->
            val user = call.requireUser()
            call.paged(contents.filter { user.id in it.favoritedBy }) { it.toListJson() }
        }
        // Comments are visible at once; the stand-in has no review queue.
        router.post("api/me/cms-contents/{id}/comments") { call ->
            val user = call.requireUser()
            val content = contentFor(call)
            val text = call.body.requireString("content").trim().ifEmpty { badRequest("评论内容不能为空") }
            val comment = Comment("comment-${UUID.randomUUID()}", user.displayName, text, Instant.now().toString(), 0)
            content.comments.add(comment)
            buildJsonObject {
                put("id", comment.id)
                put("status", 1)
                put("visibleAfterReview", false)
            }
        }
        router.post("api/me/cms-contents/assets/upload") { call ->
            call.requireUser()
            val file = call.multipartFile("file") ?: badRequest("缺少文件")
            val asset = Asset(UUID.randomUUID().toString(), file.fileName, file.contentType, file.bytes)
            assets[asset.fileId] = asset
            buildJsonObject {
                put("fileId", asset.fileId)
                put("originalFileName", asset.fileName)
                put("contentType", asset.contentType)
                put("accessUrl", "api/open/cms/assets/${asset.fileId}")
            }
        }
        router.getRaw("api/open/cms/assets/{fileId}") { call ->
            val asset = assets[call.path("fileId")] ?: notFound("文件不存在")
            RawBody(asset.contentType, asset.bytes)
        }
        router.post("api/me/cms-contents") { call ->
            val user = call.requireUser()
            val body = call.body
            val title = body.requireString("title").trim().ifEmpty { badRequest("标题不能为空") }
            val assetFileIds = body["assetFileIds"]?.let { body.requireStringList("assetFileIds") }.orEmpty()
            if (assetFileIds.any { it !in assets }) badRequest("图片不存在")
            val content = MyContent(
                id = UUID.randomUUID().toString(),
                ownerId = user.id,
                authorName = user.displayName,
                title = title,
                summary = body.string("summary"),
                bodyText = body.requireString("bodyText"),
                regionCode = body.string("regionCode"),
                categoryId = body.string("categoryId"),
                visibility = body["visibility"]?.let { body.requireInt("visibility") } ?: PublicVisibility,
                status = if (body["submitReview"]?.toString() == "true") PendingReviewStatus else DraftStatus,
                assetFileIds = assetFileIds,
                createdAtUtc = Instant.now().toString(),
            )
            myContents.add(content)
            JsonPrimitive(content.id)
        }
        router.get("api/me/cms-contents") { call ->
            val user = call.requireUser()
            val keyword = call.query("keyword")
            call.paged(
                myContents.filter { it.ownerId == user.id && (keyword == null || it.title.contains(keyword, ignoreCase = true)) }
                    .sortedByDescending { it.createdAtUtc },
            ) { it.toListJson() }
        }
        router.get("api/me/cms-contents/{id}/view") { call ->
            val user = call.requireUser()
            myContents.firstOrNull { it.id == call.path("id") && it.ownerId == user.id }?.toDetailJson() ?: notFound("内容不存在")
        }
        router.get("api/open/travel-routes") { call ->
            val regionCode = call.query("regionCode")
            val keyword = call.query("keyword")
            call.paged(
                routes.filter { route ->
                    (regionCode == null || regionContains(regionCode, route.regionCode)) &&
                        (keyword == null || route.matches(keyword))
                },
            ) { it.toListJson() }
        }
        router.get("api/open/travel-routes/{slug}") { call ->
            val slug = call.path("slug")
            val userId = runCatching { call.requireUser().id }.getOrNull()
            routes.firstOrNull { it.shareSlug == slug }?.let { JsonObject(it.toDetailJson() + routeInteractions(it.id, userId)) }
                ?: sharedRoute(slug) ?: notFound("路线不存在")
        }
    }

    private fun setLiked(call: Call, liked: Boolean): JsonElement? {
        val user = call.requireUser()
        val content = contentFor(call)
        if (liked && content.likedBy.add(user.id)) content.likeCount += 1
        if (!liked && content.likedBy.remove(user.id)) content.likeCount -= 1
        return null
    }

    private fun setFavorited(call: Call, favorited: Boolean): JsonElement? {
        val user = call.requireUser()
        val content = contentFor(call)
        if (favorited && content.favoritedBy.add(user.id)) content.favoriteCount += 1
        if (!favorited && content.favoritedBy.remove(user.id)) content.favoriteCount -= 1
        return null
    }

    private fun MyContent.toListJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("title", title)
        put("sourceType", 1)
        put("summary", summary ?: bodyText.take(60))
        put("coverUrl", assetFileIds.firstOrNull()?.let { "api/open/cms/assets/$it" })
        put("categoryName", categoryName())
        put("authorName", authorName)
        put("publishedAtUtc", createdAtUtc)
        put("viewCount", 0)
        put("commentCount", 0)
        put("isFavorited", false)
        put("status", status)
        put("visibility", visibility)
    }

    /** The post as stored: its body as paragraphs, its pictures as the gallery (the first one the cover). */
    private fun MyContent.toDetailJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("title", title)
        put("summary", summary ?: bodyText.take(60))
        put("htmlContent", bodyText.lines().filter { it.isNotBlank() }.joinToString("") { "<p>$it</p>" })
        put("coverUrl", assetFileIds.firstOrNull()?.let { "api/open/cms/assets/$it" })
        put("gallery", JsonArray(assetFileIds.mapIndexed { index, fileId ->
            buildJsonObject { put("id", fileId); put("url", "api/open/cms/assets/$fileId"); put("sort", index + 1) }
        }))
        put("categoryName", categoryName())
        put("authorName", authorName)
        put("publishedAtUtc", createdAtUtc)
        put("status", status)
        put("visibility", visibility)
    }

    private fun MyContent.categoryName(): String? = categories.firstOrNull { "category-${it.slug}" == categoryId }?.name

    private fun contentFor(call: Call): Content =
        contents.firstOrNull { it.id == call.path("id") } ?: notFound("内容不存在")

    /** A province (XX0000) holds its cities and districts, a city (XXYY00) its districts. */
    private fun regionContains(filterCode: String, code: String): Boolean =
        when {
            filterCode.endsWith("0000") -> code.take(2) == filterCode.take(2)
            filterCode.endsWith("00") -> code.take(4) == filterCode.take(4)
            else -> code == filterCode
        }

    private fun categoryOf(content: Content): Category = categories.first { it.slug == content.categorySlug }

    private fun Content.matches(keyword: String): Boolean =
        listOf(title, summary, categoryOf(this).name, regionFullName, authorName).plus(tags)
            .any { it.contains(keyword, ignoreCase = true) }

    private fun Route.matches(keyword: String): Boolean =
        listOf(name, description, regionFullName).plus(infoTags).plus(highlightTags)
            .any { it.contains(keyword, ignoreCase = true) }

    private fun Category.toJson(): JsonObject = buildJsonObject {
        put("id", "category-$slug")
        put("name", name)
        put("slug", slug)
        put("path", slug)
        put("level", 1)
        put("sort", sort)
        put("children", JsonArray(emptyList()))
    }

    private fun Comment.toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("userDisplayName", user)
        put("content", content)
        put("createdAtUtc", createdAtUtc)
        put("likeCount", likeCount)
    }

    private fun Content.toListJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("title", title)
        put("sourceType", sourceType)
        put("summary", summary)
        put("categoryName", categoryOf(this@toListJson).name)
        put("regionName", regionName)
        put("regionFullName", regionFullName)
        put("authorName", authorName)
        put("publishedAtUtc", publishedAtUtc)
        put("viewCount", viewCount)
        put("commentCount", comments.size)
        put("isFavorited", false)
        put("status", PublishedStatus)
        put("visibility", PublicVisibility)
    }

    private fun Content.toDetailJson(userId: String?): JsonObject = buildJsonObject {
        put("id", id)
        put("title", title)
        put("summary", summary)
        put("htmlContent", paragraphs.joinToString("") { "<p>$it</p>" })
        put("categoryName", categoryOf(this@toDetailJson).name)
        put("tags", JsonArray(tags.map(::JsonPrimitive)))
        put("regionName", regionName)
        put("regionFullName", regionFullName)
        put("authorName", authorName)
        put("publishedAtUtc", publishedAtUtc)
        put("viewCount", viewCount)
        put("likeCount", likeCount)
        put("favoriteCount", favoriteCount)
        put("commentCount", comments.size)
        put("commentPreviewItems", JsonArray(comments.take(3).map { it.toJson() }))
        put("isLiked", userId in likedBy)
        put("isFavorited", userId in favoritedBy)
        put("status", PublishedStatus)
        put("visibility", PublicVisibility)
    }

    private fun Route.toListJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("name", name)
        put("shareSlug", shareSlug)
        put("description", description)
        put("regionName", regionName)
        put("regionFullName", regionFullName)
        put("infoTags", JsonArray(infoTags.map(::JsonPrimitive)))
        put("highlightTags", JsonArray(highlightTags.map(::JsonPrimitive)))
        put("dayCount", days.size)
        put("locationCount", days.sumOf { it.locations.size })
        put("likeCount", likeCount)
        put("isFavorited", false)
    }

    /** The list item of the public route [id], or null when there is no such route. */
    /** Contents a trip may reference: the user's own ("mine") or favourited ("favorite") ones, either when [scope] is null. */
    fun tripReferenceContents(userId: String, scope: String?): List<JsonObject> {
        val mine = if (scope == null || scope == "mine") myContents.filter { it.ownerId == userId }.map { Triple(it.id, it.title, it.summary) to "mine" } else emptyList()
        val favourites = if (scope == null || scope == "favorite") contents.filter { userId in it.favoritedBy }.map { Triple(it.id, it.title, it.summary) to "favorite" } else emptyList()
        return (mine + favourites).map { (c, source) ->
            buildJsonObject { put("cmsContentId", c.first); put("title", c.second); put("summary", c.third); put("sourceScope", source) }
        }
    }

    /** A published content as a trip reference source, whoever wrote or favourited it; null when there is none. */
    fun publishedReferenceContent(id: String): JsonObject? = contents.firstOrNull { it.id == id }?.let { c ->
        buildJsonObject { put("cmsContentId", c.id); put("title", c.title); put("summary", c.summary); put("sourceScope", "published") }
    }

    fun openRouteListItem(id: String): JsonObject? = routes.firstOrNull { it.id == id }?.toListJson()

    /** Each day is a group "<id>-day-N"; its locations are sorted from 1 within the route. */
    private fun Route.toDetailJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("name", name)
        put("shareSlug", shareSlug)
        put("description", description)
        put("regionName", regionName)
        put("regionFullName", regionFullName)
        put("infoTags", JsonArray(infoTags.map(::JsonPrimitive)))
        put("highlightTags", JsonArray(highlightTags.map(::JsonPrimitive)))
        put("groups", JsonArray(days.mapIndexed { index, day ->
            buildJsonObject {
                put("id", "$id-day-${index + 1}")
                put("name", day.name)
                put("sort", index + 1)
                put("remark", day.remark)
            }
        }))
        var sort = 0
        put("locations", JsonArray(days.flatMapIndexed { dayIndex, day ->
            day.locations.map { location ->
                sort += 1
                buildJsonObject {
                    put("id", "$id-location-$sort")
                    put("groupId", "$id-day-${dayIndex + 1}")
                    put("name", location.name)
                    put("locationTypeName", location.type)
                    put("longitude", location.longitude)
                    put("latitude", location.latitude)
                    put("coordinateReference", "wgs84")
                    put("adminCode", regionCode)
                    put("address", location.address)
                    put("sort", sort)
                    put("startTime", location.startTime)
                }
            }
        }))
        put("status", PublishedRouteStatus)
        put("visibility", PublicRouteVisibility)
        put("likeCount", likeCount)
        put("isLiked", false)
        put("isFavorited", false)
    }

    private companion object {
        /** Contents and routes number their states apart: a published public content is 5/1, a route 2/2. */
        const val PublishedStatus = 5
        const val PublicVisibility = 1
        const val DraftStatus = 1
        const val PendingReviewStatus = 2
        const val PublishedRouteStatus = 2
        const val PublicRouteVisibility = 2
    }
}
