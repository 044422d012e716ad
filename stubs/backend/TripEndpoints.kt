// Stands in for the app's backend: my travel trips (list, create, edit, status, archive, cover), sharing and joining by code, members, join-request review and collaboration comments.
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

internal class TripEndpoints(
    private val clock: Clock,
    /** The trip's counts and spent amount kept by the itinerary, supplies, budget and ledger endpoints, by workbench field. */
    private val workbenchCounts: (tripId: String) -> Map<String, Number> = { emptyMap() },
) {
    /** role 1 creator, 2 admin, 3 member; permissionLevel 3 full, 2 collaborate, 1 view; status 2 joined. */
    private class Member(val user: StubUser, val role: Int, val permissionLevel: Int, val joinedAtUtc: String)

    /** status 1 pending, 2 approved, 3 rejected. */
    private class JoinRequest(val id: String, val user: StubUser, var status: Int, val createdAt: String, var approvalRemark: String? = null)

    private class Comment(val id: String, val user: StubUser, val content: String, val createdAt: String)

    /** status 1 planning, 2 in progress, 3 completed; joinPolicy 1 direct join, 2 review. */
    private class Trip(
        val id: String,
        val shareCode: String,
        var name: String,
        var startDate: String,
        var endDate: String,
        var joinPolicy: Int,
        var introduction: String?,
        var totalBudget: Double?,
        var tags: List<String>,
        var regionCode: String?,
        var regionName: String?,
        var regionFullName: String?,
        var coverFileId: String?,
        val createdAt: String,
        var updatedAt: String? = null,
        var status: Int = 1,
        var archivedAtUtc: String? = null,
        var archivedByName: String? = null,
        val members: MutableList<Member> = mutableListOf(),
        val joinRequests: MutableList<JoinRequest> = mutableListOf(),
        val comments: MutableList<Comment> = mutableListOf(),
    )

    private val trips = mutableListOf<Trip>()
    private val covers = mutableMapOf<String, String>()

    fun register(router: Router) {
        router.get("api/me/travel-trips") { call ->
            val user = call.requireUser()
            val keyword = call.query("keyword")
            val status = call.queryInt("status")
            val includeArchived = call.query("includeArchived") == "true"
            val mine = trips.filter { trip -> memberOf(trip, user) != null }
                .filter { keyword == null || it.name.contains(keyword, ignoreCase = true) }
                .filter { status == null || it.status == status }
                .filter { includeArchived || it.archivedAtUtc == null }
                .sortedByDescending { it.updatedAt ?: it.createdAt }
            call.paged(mine) { listItem(it, user) }
        }
        router.post("api/me/travel-trips") { call ->
            val user = call.requireUser()
            val body = call.body
            val now = now()
            val trip = Trip(
                id = UUID.randomUUID().toString(),
                shareCode = UUID.randomUUID().toString().replace("-", "").take(8).uppercase(),
                name = body.requireString("name"),
                startDate = date(body, "startDate"),
                endDate = date(body, "endDate"),
                joinPolicy = policy(body),
                introduction = body.string("introduction"),
                totalBudget = (body["totalBudget"] as? JsonPrimitive)?.doubleOrNull,
                tags = tags(body),
                regionCode = body.string("regionCode"),
                regionName = body.string("regionName"),
                regionFullName = body.string("regionFullName"),
                coverFileId = coverOf(body),
                createdAt = now,
            )
            if (trip.endDate < trip.startDate) badRequest("结束日期不能早于开始日期")
            trip.members += Member(user, role = 1, permissionLevel = 3, joinedAtUtc = now)
            trips += trip
            JsonPrimitive(trip.id)
        }
        router.put("api/me/travel-trips/{id}") { call ->
            val trip = managed(call)
            val body = call.body
            val startDate = date(body, "startDate")
            val endDate = date(body, "endDate")
            if (endDate < startDate) badRequest("结束日期不能早于开始日期")
            trip.name = body.requireString("name")
            trip.startDate = startDate
            trip.endDate = endDate
            trip.joinPolicy = policy(body)
            trip.introduction = body.string("introduction")
            trip.totalBudget = (body["totalBudget"] as? JsonPrimitive)?.doubleOrNull
            trip.tags = tags(body)
            trip.regionCode = body.string("regionCode")
            trip.regionName = body.string("regionName")
            trip.regionFullName = body.string("regionFullName")
            trip.coverFileId = coverOf(body)
            trip.updatedAt = now()
            null
        }
        router.post("api/me/travel-trips/{id}/status") { call ->
            val trip = managed(call)
            val status = call.body.requireInt("status")
            if (status !in 1..3) badRequest("行程状态不正确")
            trip.status = status
            trip.updatedAt = now()
            null
        }
        router.post("api/me/travel-trips/{id}/archive") { call ->
            val trip = managed(call)
            trip.archivedAtUtc = now()
            trip.archivedByName = call.requireUser().displayName
            null
        }
        router.post("api/me/travel-trips/{id}/cover-files") { call ->
            managed(call)
            val file = call.multipartFile("file") ?: badRequest("请选择封面图片")
            if (!file.contentType.startsWith("image/")) badRequest("仅支持图片文件")
            val fileId = UUID.randomUUID().toString()
            covers[fileId] = "https://cdn.triptz.example/trip-covers/$fileId.jpg"
            buildJsonObject {
                put("fileId", fileId)
                put("url", covers.getValue(fileId))
            }
        }
        router.get("api/open/travel-trips/{shareCode}") { call ->
            val trip = byShareCode(call.path("shareCode"))
            // Open to everyone; a signed-in caller also learns whether they are in or waiting.
            val user = runCatching { call.requireUser() }.getOrNull()
            val member = user != null && memberOf(trip, user) != null
            val pending = user != null && trip.joinRequests.any { it.user.id == user.id && it.status == 1 }
            val open = trip.archivedAtUtc == null && !member && !pending
            buildJsonObject {
                put("id", trip.id)
                put("name", trip.name)
                put("startDate", trip.startDate)
                put("endDate", trip.endDate)
                put("introduction", trip.introduction)
                put("status", trip.status)
                put("joinPolicy", trip.joinPolicy)
                put("shareCode", trip.shareCode)
                put("memberCount", trip.members.size)
                put("pendingJoinRequestCount", trip.joinRequests.count { it.status == 1 })
                put("summaryText", trip.introduction)
                put("isArchived", trip.archivedAtUtc != null)
                put("canCurrentUserDirectJoin", open && trip.joinPolicy == 1)
                put("canCurrentUserRequestJoin", open && trip.joinPolicy == 2)
                put("tags", JsonArray(trip.tags.map(::JsonPrimitive)))
                put("coverUrl", trip.coverFileId?.let(covers::get))
                put("isCurrentUserMember", member)
                put("hasCurrentUserPendingRequest", pending)
            }
        }
        router.post("api/me/travel-trips/join/{shareCode}") { call ->
            val user = call.requireUser()
            val trip = byShareCode(call.path("shareCode"))
            if (trip.archivedAtUtc != null) badRequest("行程已归档，无法加入")
            val status = when {
                memberOf(trip, user) != null -> 2
                trip.joinRequests.any { it.user.id == user.id && it.status == 1 } -> 1
                trip.joinPolicy == 1 -> {
                    trip.members += Member(user, role = 3, permissionLevel = 1, joinedAtUtc = now())
                    2
                }
                else -> {
                    trip.joinRequests += JoinRequest(UUID.randomUUID().toString(), user, status = 1, createdAt = now())
                    1
                }
            }
            buildJsonObject {
                put("tripId", trip.id)
                put("status", status)
            }
        }
        router.get("api/me/travel-trips/{id}/members") { call ->
            val trip = joined(call)
            JsonArray(trip.members.map { member ->
                buildJsonObject {
                    put("id", "${trip.id}:${member.user.id}")
                    put("userId", member.user.id)
                    put("userName", member.user.phoneNumber)
                    put("displayName", member.user.displayName)
                    put("role", member.role)
                    put("permissionLevel", member.permissionLevel)
                    put("status", 2)
                    put("joinedAtUtc", member.joinedAtUtc)
                }
            })
        }
        router.get("api/me/travel-trips/{id}/join-requests") { call ->
            val trip = joined(call)
            JsonArray(trip.joinRequests.map { request ->
                buildJsonObject {
                    put("id", request.id)
                    put("userId", request.user.id)
                    put("userName", request.user.phoneNumber)
                    put("displayName", request.user.displayName)
                    put("status", request.status)
                    put("approvalRemark", request.approvalRemark)
                    put("createdAt", request.createdAt)
                }
            })
        }
        router.post("api/me/travel-trips/{id}/join-requests/{requestId}/process") { call ->
            val trip = managed(call)
            val request = trip.joinRequests.firstOrNull { it.id == call.path("requestId") } ?: notFound("申请不存在")
            if (request.status != 1) badRequest("该申请已处理")
            val approve = (call.body["approve"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: badRequest("参数 approve 格式不正确")
            request.status = if (approve) 2 else 3
            request.approvalRemark = call.body.string("approvalRemark")
            if (approve) trip.members += Member(request.user, role = 3, permissionLevel = 1, joinedAtUtc = now())
            null
        }
        router.get("api/me/travel-trips/{id}/comments") { call ->
            val trip = joined(call)
            JsonArray(trip.comments.map(::commentJson))
        }
        router.post("api/me/travel-trips/{id}/comments") { call ->
            val user = call.requireUser()
            val trip = joined(call)
            if (trip.archivedAtUtc != null || trip.status == 3) badRequest("行程已结束，无法留言")
            val content = call.body.requireString("content")
            if (content.length > 500) badRequest("留言内容不能超过 500 个字")
            val comment = Comment(UUID.randomUUID().toString(), user, content, now())
            trip.comments += comment
            JsonPrimitive(comment.id)
        }
        registerWorkbench(router)
    }

    private fun now(): String = Instant.now(clock).toString()

    /** The members of trip [tripId] as user id to display name, when [user] has joined it; for the trip ledger. */
    fun ledgerMembers(tripId: String, user: StubUser): Map<String, String>? =
        trips.firstOrNull { it.id == tripId }?.takeIf { memberOf(it, user) != null }?.members?.associate { it.user.id to it.user.displayName }

    private fun memberOf(trip: Trip, user: StubUser): Member? = trip.members.firstOrNull { it.user.id == user.id }

    private fun byShareCode(code: String): Trip =
        trips.firstOrNull { it.shareCode.equals(code, ignoreCase = true) } ?: notFound("邀请码无效或行程不存在")

    /** The trip [call] names, when its user has joined it; others are told it does not exist. */
    private fun joined(call: Call): Trip {
        val user = call.requireUser()
        val trip = trips.firstOrNull { it.id == call.path("id") } ?: notFound("行程不存在")
        memberOf(trip, user) ?: notFound("行程不存在")
        return trip
    }

    /** As [joined], for changes only the creator, admins or full-permission members may make. */
    private fun managed(call: Call): Trip {
        val trip = joined(call)
        val member = memberOf(trip, call.requireUser())!!
        if (member.role > 2 && member.permissionLevel < 3) throw ApiError(403, "仅创建者或管理员可操作")
        return trip
    }

    private fun date(body: JsonObject, name: String): String {
        val text = body.requireString(name)
        return runCatching { LocalDate.parse(text.take(10)).toString() }.getOrNull() ?: badRequest("参数 $name 格式不正确")
    }

    private fun policy(body: JsonObject): Int = body.requireInt("joinPolicy").takeIf { it in 1..2 } ?: badRequest("加入方式不正确")

    private fun tags(body: JsonObject): List<String> =
        if (body["tags"] is JsonArray) body.requireStringList("tags").map(String::trim).filter(String::isNotEmpty).distinct() else emptyList()

    private fun coverOf(body: JsonObject): String? =
        body.string("coverFileId")?.also { if (it !in covers) badRequest("封面文件不存在") }

    private fun listItem(trip: Trip, user: StubUser): JsonElement {
        val member = memberOf(trip, user)!!
        return buildJsonObject {
            put("id", trip.id)
            put("name", trip.name)
            put("startDate", trip.startDate)
            put("endDate", trip.endDate)
            put("status", trip.status)
            put("isArchived", trip.archivedAtUtc != null)
            put("archivedAtUtc", trip.archivedAtUtc)
            put("archivedByName", trip.archivedByName)
            put("coverFileId", trip.coverFileId)
            put("coverUrl", trip.coverFileId?.let(covers::get))
            put("shareCode", trip.shareCode)
            put("joinPolicy", trip.joinPolicy)
            put("memberCount", trip.members.size)
            put("pendingJoinRequestCount", trip.joinRequests.count { it.status == 1 })
            put("myRole", member.role)
            put("myPermissionLevel", member.permissionLevel)
            put("totalBudget", trip.totalBudget)
            put("introduction", trip.introduction)
            put("regionCode", trip.regionCode)
            put("regionName", trip.regionName)
            put("regionFullName", trip.regionFullName)
            put("tags", JsonArray(trip.tags.map(::JsonPrimitive)))
            put("createdAt", trip.createdAt)
            put("updatedAt", trip.updatedAt)
        }
    }

    private fun commentJson(comment: Comment): JsonObject = buildJsonObject {
        put("id", comment.id)
        put("userId", comment.user.id)
        put("displayName", comment.user.displayName)
        put("content", comment.content)
        put("createdAt", comment.createdAt)
    }

    // ---- Trip workbench: the overview the workbench draws, built from this trip's state
    // and its days, supplies, bills, budget lines, settlements and references.
    private fun registerWorkbench(router: Router) {
        router.get("api/me/travel-trips/{id}/workbench") { call ->
            val trip = joined(call)
            val member = memberOf(trip, call.requireUser())!!
            val counts = workbenchCounts(trip.id)
            fun count(name: String): Int = counts[name]?.toInt() ?: 0
            // Without a trip budget, the budget lines add up to it.
            val budget = trip.totalBudget ?: counts["budgetLineTotal"]?.toDouble()
            val spent = counts["totalSpentAmount"]?.toDouble() ?: 0.0
            buildJsonObject {
                put("tripId", trip.id)
                put("name", trip.name)
                put("startDate", trip.startDate)
                put("endDate", trip.endDate)
                put("status", trip.status)
                put("isArchived", trip.archivedAtUtc != null)
                put("coverFileId", trip.coverFileId)
                put("coverUrl", trip.coverFileId?.let(covers::get))
                put("shareCode", trip.shareCode)
                put("myPermissionLevel", member.permissionLevel)
                put("totalBudget", budget)
                put("totalSpentAmount", spent)
                put("remainingBudgetAmount", budget?.let { it - spent })
                put("budgetUsedPercent", budget?.takeIf { it > 0.0 }?.let { (spent * 100 / it).toInt() } ?: 0)
                put("billCount", count("billCount"))
                put("settlementSnapshotCount", count("settlementSnapshotCount"))
                put("memberCount", trip.members.size)
                put("pendingJoinRequestCount", trip.joinRequests.count { it.status == 1 })
                put("itineraryDayCount", count("itineraryDayCount"))
                put("itineraryItemCount", count("itineraryItemCount"))
                put("supplyItemCount", count("supplyItemCount"))
                put("pendingSupplyConfirmationCount", count("pendingSupplyConfirmationCount"))
                put("totalReferenceCount", count("cmsReferenceCount") + count("routeReferenceCount") + count("guideBookingReferenceCount"))
                put("cmsReferenceCount", count("cmsReferenceCount"))
                put("routeReferenceCount", count("routeReferenceCount"))
                put("guideBookingReferenceCount", count("guideBookingReferenceCount"))
                put("tags", JsonArray(trip.tags.map(::JsonPrimitive)))
            }
        }
    }
}
