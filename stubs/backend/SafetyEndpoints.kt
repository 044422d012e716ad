// Stands in for the app's backend: safety reports (reasons, policy, evidence uploads, reports), the blocked-user list and account deletion.
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A report as the stand-in filed it. */
data class FiledReport(
    val id: String,
    val reporterId: String,
    val targetType: Int,
    val targetId: String,
    val reasonCode: String,
    val description: String?,
    val evidenceFileIds: List<String>,
)

class SafetyEndpoints(private val userById: (String) -> StubUser?, private val clock: Clock, private val log: (String) -> Unit = {}) {
    private class Reason(val value: String, val label: String, val sort: Int)
    private class Evidence(val fileId: String, val ownerId: String, val fileName: String, val contentType: String, val size: Int)
    private class Block(val userId: String, val reasonCode: String?, val sourcePlatform: String, val blockedAtUtc: String)

    private val reasons = listOf(
        Reason("spam", "垃圾广告", 1),
        Reason("abuse", "辱骂攻击", 2),
        Reason("fraud", "诈骗", 3),
        Reason("illegal", "违法违规", 4),
        Reason("other", "其他", 5),
    )
    private val evidence = LinkedHashMap<String, Evidence>()
    private val reports = mutableListOf<FiledReport>()

    /** The report each (reporter, clientTraceId) made, so a retried submit files nothing new. */
    private val reportsByTrace = HashMap<Pair<String, String>, FiledReport>()
    private val blocks = HashMap<String, LinkedHashMap<String, Block>>()

    fun reports(): List<FiledReport> = reports.toList()

    private class DeletionRequest(val id: String, val userId: String, val requestedAt: String, val expectedAt: String, val statusQueryToken: String)

    /** The last account-deletion SMS code sent to each user, until it is used. */
    private val deletionCodes = HashMap<String, String>()

    /** The deletion request each (user, clientTraceId) made, so a retried confirmation files nothing new. */
    private val deletionRequests = LinkedHashMap<Pair<String, String>, DeletionRequest>()

    fun deletionSmsCode(userId: String): String? = deletionCodes[userId]

    /** Whether [userId] has asked for the account to be deleted. */
    fun isDeletionRequested(userId: String): Boolean = deletionRequests.keys.any { it.first == userId }

    fun register(router: Router) {
        router.get("api/me/safety/report-reasons") { call ->
            call.requireUser()
            JsonArray(reasons.map { it.toJson() })
        }
        router.get("api/me/safety/report-policy") { call ->
            call.requireUser()
            buildJsonObject {
                put("reasons", JsonArray(reasons.map { it.toJson() }))
                put("maxEvidenceFiles", MaxEvidenceFiles)
                put("maxEvidenceFileSizeBytes", MaxEvidenceBytes)
                put("allowedEvidenceContentTypes", JsonArray(EvidenceTypes.map(::JsonPrimitive)))
            }
        }
        router.post("api/me/safety/report-evidence") { call ->
            val user = call.requireUser()
            val file = call.multipartFile("file") ?: badRequest("缺少文件")
            if (file.contentType !in EvidenceTypes) badRequest("证据文件格式不受支持")
            if (file.bytes.size > MaxEvidenceBytes) badRequest("证据文件过大")
            val item = Evidence(UUID.randomUUID().toString(), user.id, file.fileName, file.contentType, file.bytes.size)
            evidence[item.fileId] = item
            buildJsonObject {
                put("fileId", item.fileId)
                put("fileName", item.fileName)
                put("contentType", item.contentType)
                put("size", item.size)
            }
        }
        router.post("api/me/safety/reports") { call -> createReport(call) }
        router.get("api/me/safety/blocked-users") { call ->
            val user = call.requireUser()
            JsonArray(blocks[user.id].orEmpty().values.map { it.toJson() })
        }
        router.post("api/me/safety/blocked-users/{userId}") { call ->
            val user = call.requireUser()
            val blocked = userById(call.path("userId")) ?: notFound("用户不存在")
            if (blocked.id == user.id) badRequest("不能拉黑自己")
            val body = call.body
            blocks.getOrPut(user.id) { LinkedHashMap() }.getOrPut(blocked.id) {
                Block(blocked.id, body.string("reasonCode"), body.string("sourcePlatform") ?: "android", clock.instant().toString())
            }
            null
        }
        router.get("api/me/account-deletion/eligibility") { call ->
            val user = call.requireUser()
            val pending = isDeletionRequested(user.id)
            buildJsonObject {
                put("eligible", !pending)
                put("blockers", JsonArray(if (pending) listOf(JsonPrimitive("已有处理中的注销申请")) else emptyList()))
                put("warnings", JsonArray(listOf(JsonPrimitive("注销后行程、内容与订单记录将无法找回"))))
            }
        }
        router.post("api/me/account-deletion/sms-codes") { call ->
            val user = call.requireUser()
            deletionCodes[user.id] = (100000 + (UUID.randomUUID().mostSignificantBits and 0x7fffffff) % 900000).toString()
            log("account-deletion SMS code for ${user.phoneNumber}: ${deletionCodes[user.id]}")
            null
        }
        router.post("api/me/account-deletion/requests") { call ->
            val user = call.requireUser()
            val body = call.body
            val traceId = body.requireString("clientTraceId")
            deletionRequests[user.id to traceId]?.let { return@post it.toJson() }
            if (isDeletionRequested(user.id)) badRequest("已有处理中的注销申请")
            if (body.string("code") != deletionCodes[user.id]) badRequest("验证码错误或已过期")
            if (body["confirmDataLoss"]?.toString() != "true") badRequest("请确认数据删除后不可恢复")
            deletionCodes.remove(user.id)
            val now = clock.instant()
            val request = DeletionRequest(
                UUID.randomUUID().toString(), user.id, now.toString(), now.plus(Duration.ofDays(30)).toString(),
                UUID.randomUUID().toString(),
            )
            deletionRequests[user.id to traceId] = request
            request.toJson()
        }
        router.post("api/open/account-deletion/requests/status") { call ->
            val body = call.body
            val request = deletionRequests.values.firstOrNull {
                it.id == body.requireString("requestId") && it.statusQueryToken == body.requireString("statusQueryToken")
            } ?: notFound("注销申请不存在")
            request.toJson()
        }
        router.delete("api/me/safety/blocked-users/{userId}") { call ->
            val user = call.requireUser()
            blocks[user.id]?.remove(call.path("userId")) ?: notFound("该用户不在黑名单中")
            null
        }
    }

    private fun createReport(call: Call): JsonElement {
        val user = call.requireUser()
        val body = call.body
        val targetType = body.requireInt("targetType")
        if (targetType !in 1..5) badRequest("举报对象类型不正确")
        val targetId = body.requireString("targetId")
        val reasonCode = body.requireString("reasonCode")
        if (reasons.none { it.value == reasonCode }) badRequest("举报原因不正确")
        val evidenceIds = body["evidenceFileIds"]?.let { body.requireStringList("evidenceFileIds") }.orEmpty()
        if (evidenceIds.size > MaxEvidenceFiles) badRequest("举报证据最多 $MaxEvidenceFiles 个文件")
        if (evidenceIds.any { evidence[it]?.ownerId != user.id }) badRequest("证据文件不存在")
        val traceId = body.requireString("clientTraceId")
        val report = reportsByTrace.getOrPut(user.id to traceId) {
            FiledReport(UUID.randomUUID().toString(), user.id, targetType, targetId, reasonCode, body.string("description"), evidenceIds)
                .also { reports += it }
        }
        val createdAt = clock.instant()
        return buildJsonObject {
            put("id", report.id)
            put("status", PendingStatus)
            put("priority", if (reasonCode == "fraud" || reasonCode == "illegal") 1 else 2)
            put("createdAtUtc", createdAt.toString())
            put("dueAtUtc", createdAt.plus(Duration.ofHours(24)).toString())
        }
    }

    private fun Reason.toJson(): JsonObject = buildJsonObject {
        put("label", label)
        put("value", value)
        put("sort", sort)
    }

    private fun Block.toJson(): JsonObject {
        val user = userById(userId)
        return buildJsonObject {
            put("userId", userId)
            put("userName", user?.phoneNumber?.let { it.take(3) + "****" + it.takeLast(4) } ?: userId.take(8))
            put("nickName", user?.displayName.orEmpty())
            put("reasonCode", reasonCode)
            put("sourcePlatform", sourcePlatform)
            put("blockedAtUtc", blockedAtUtc)
        }
    }

    private companion object {
        const val MaxEvidenceFiles = 3
        const val MaxEvidenceBytes = 5 * 1024 * 1024
        const val PendingStatus = 1
        val EvidenceTypes = listOf("image/jpeg", "image/png", "image/webp")
    }

    private fun DeletionRequest.toJson() = buildJsonObject {
        put("id", id)
        put("status", 1)
        put("requestedAtUtc", requestedAt)
        put("expectedCompletedAtUtc", expectedAt)
        put("statusQueryToken", statusQueryToken)
    }
}
