// Stands in for the app's backend: safety reports (reasons, policy, evidence uploads, reports) and the blocked-user list.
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

class SafetyEndpoints(private val userById: (String) -> StubUser?, private val clock: Clock) {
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
}
