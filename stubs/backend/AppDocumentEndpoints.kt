// Stands in for the app's backend: app documents (agreements, policies) and the users' legal consents.
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AppDocumentEndpoints(private val clock: Clock) {
    private class Revision(val id: String, val version: Int, val bodyHtml: String, val effectiveAt: Instant) {
        val sha256 = sha256Hex(bodyHtml.encodeToByteArray())
    }

    private class Document(val key: String, val name: String, val requiredConsent: Boolean) {
        val revisions = mutableListOf<Revision>()
        val current: Revision get() = revisions.last()
        val contentUrl: String get() = "$OfficialSite/legal/$key/${current.id}/"
    }

    private val documents = listOf(
        Document("privacy-policy", "隐私政策", requiredConsent = true),
        Document("user-service-agreement", "用户服务协议", requiredConsent = true),
        Document("membership-service-agreement", "会员服务协议", requiredConsent = false),
        Document("community-guidelines", "社区规范", requiredConsent = false),
        Document("third-party-sdk-list", "第三方 SDK 清单", requiredConsent = false),
        Document("personal-information-list", "个人信息收集清单", requiredConsent = false),
        Document("account-deletion", "账号注销说明", requiredConsent = false),
        Document("contact", "隐私与安全联系我们", requiredConsent = false),
    ).associateBy { it.key }

    /** User id to the revision ids the user accepted. */
    private val consents = HashMap<String, MutableSet<String>>()

    init {
        // Unlike a live backend's documents, each one here starts with a single revision whose
        // HTML is generated from the document name alone. Its contentUrl lies under the reserved
        // .example domain, so it never resolves to a real page.
        documents.values.forEach { addRevision(it, "<h1>${it.name}</h1><p>本文件说明走起服务中与「${it.name}」相关的规则。</p>") }
    }

    fun register(router: Router) {
        router.get("api/open/app-documents/required-consents") { call ->
            call.clientVersion()
            JsonArray(documents.values.filter { it.requiredConsent }.map { it.toDetail() })
        }
        router.get("api/open/app-documents/{key}") { call ->
            call.clientVersion()
            (documents[call.path("key")] ?: notFound("文档不存在")).toDetail()
        }
        router.get("api/me/legal-consents/status") { call ->
            call.clientVersion()
            consentStatus(call.requireUser().id)
        }
        router.post("api/me/legal-consents") { call ->
            val user = call.requireUser()
            val revisionIds = call.body.requireStringList("revisionIds")
            call.body.requireString("sourcePlatform")
            call.body.requireString("appVersion")
            call.body.requireInt("versionCode")
            if (revisionIds.isEmpty()) badRequest("请选择要同意的协议")
            val currentIds = documents.values.map { it.current.id }.toSet()
            if (!currentIds.containsAll(revisionIds)) badRequest("协议已更新，请刷新后重新确认")
            accept(user.id, revisionIds)
            null
        }
    }

    fun requiredRevisionIds(): List<String> = documents.values.filter { it.requiredConsent }.map { it.current.id }

    fun accept(userId: String, revisionIds: Collection<String>) {
        consents.getOrPut(userId) { mutableSetOf() } += revisionIds
    }

    /** Publishes a new revision of [key]; users who accepted an older one must consent again. */
    fun revise(key: String, bodyHtml: String): String {
        val document = documents[key] ?: throw IllegalArgumentException("unknown document $key")
        return addRevision(document, bodyHtml).id
    }

    private fun addRevision(document: Document, bodyHtml: String): Revision {
        val version = document.revisions.size + 1
        return Revision("${document.key}-v$version", version, bodyHtml, clock.instant())
            .also { document.revisions += it }
    }

    private fun consentStatus(userId: String): JsonObject {
        val accepted = consents[userId].orEmpty()
        val required = documents.values.filter { it.requiredConsent }
        return buildJsonObject {
            put("requiresConsent", required.any { it.current.id !in accepted })
            put("documents", JsonArray(required.map { document ->
                val current = document.current
                buildJsonObject {
                    put("documentKey", document.key)
                    put("documentName", document.name)
                    put("currentRevisionId", current.id)
                    put("currentVersion", current.version)
                    put("currentVersionLabel", "v${current.version}")
                    put("requiresReconsent", current.id !in accepted && document.revisions.any { it.id in accepted })
                    put("accepted", current.id in accepted)
                    put("contentUrl", document.contentUrl)
                    put("contentSha256", current.sha256)
                }
            }))
        }
    }

    private fun Document.toDetail(): JsonObject = buildJsonObject {
        put("key", key)
        put("name", name)
        put("bodyHtml", current.bodyHtml)
        put("updatedAt", current.effectiveAt.toString())
        put("revisionId", current.id)
        put("version", current.version)
        put("versionLabel", "v${current.version}")
        put("effectiveAtUtc", current.effectiveAt.toString())
        put("requiredConsent", requiredConsent)
        put("contentUrl", contentUrl)
        put("contentSha256", current.sha256)
    }

    companion object {
        /** The official site the app accepts document URLs from. */
        const val OfficialSite = "https://sitehost.example"
    }
}
