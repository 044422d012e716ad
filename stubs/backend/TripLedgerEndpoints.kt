// Stands in for the app's backend: a trip's AA settlement over its expense bills (preview, snapshots, confirm, paid) and its content, route and guide-booking references.
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.time.Instant
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class TripLedgerEndpoints(
    private val clock: Clock,
    /** The trip's members (user id to display name) when the user has joined it, else null. */
    private val members: (tripId: String, user: StubUser) -> Map<String, String>?,
    /** Contents the user may reference, by source scope ("mine", "favorite", null for both). */
    private val contents: (userId: String, scope: String?) -> List<JsonObject> = { _, _ -> emptyList() },
    /** Routes the user may reference, by source scope. */
    private val routes: (userId: String, scope: String?) -> List<JsonObject> = { _, _ -> emptyList() },
    /** The user's guide bookings a trip may reference. */
    private val bookings: (userId: String, scope: String?) -> List<JsonObject> = { _, _ -> emptyList() },
    /** The trip's expense bills, kept by the budget endpoints. */
    private val billsOf: (tripId: String) -> List<Bill> = { emptyList() },
    /** Any published content or route by its id field and id, which a trip may reference though it is neither mine nor a favourite. */
    private val published: (idField: String, sourceId: String) -> JsonObject? = { _, _ -> null },
) {
    class Share(val userId: String, val shareAmount: Double, val isExcluded: Boolean)

    class Bill(val id: String, val payerUserId: String, val amount: Double, val shares: List<Share>)

    private class Line(val id: String, val userId: String, val displayName: String, val paid: Double, val share: Double) {
        var confirmedAtUtc: String? = null
        var paidAtUtc: String? = null
    }

    /** status 2 confirming, 3 completed (every line confirmed and paid). */
    private class Settlement(val id: String, val name: String, val generatedAtUtc: String, val lines: List<Line>, val billShares: List<Triple<String, String, Double>>) {
        var completedAtUtc: String? = null
        val status get() = if (completedAtUtc != null) 3 else 2
    }

    private class Reference(val id: String, val sourceId: String, val source: JsonObject, var remark: String?, var address: String? = null, var openHours: String? = null)

        private val settlements = mutableMapOf<String, MutableList<Settlement>>()
    private val cmsRefs = mutableMapOf<String, MutableList<Reference>>()
    private val routeRefs = mutableMapOf<String, MutableList<Reference>>()
    private val guideRefs = mutableMapOf<String, MutableList<Reference>>()

    /** The trip's settlement snapshot and reference counts, for its workbench. */
    fun workbenchCounts(tripId: String): Map<String, Int> = mapOf(
        "settlementSnapshotCount" to settlements[tripId].orEmpty().size,
        "cmsReferenceCount" to cmsRefs[tripId].orEmpty().size,
        "routeReferenceCount" to routeRefs[tripId].orEmpty().size,
        "guideBookingReferenceCount" to guideRefs[tripId].orEmpty().size,
    )

    fun register(router: Router) {
        router.get("api/me/travel-trips/{id}/settlements/preview") { call ->
            val (tripId, names) = joined(call)
            val lines = computeLines(tripId, names)
            buildJsonObject {
                put("tripId", tripId)
                put("totalExpenseAmount", cents(billsOf(tripId).sumOf { it.amount }))
                put("lines", JsonArray(lines.map { line ->
                    buildJsonObject {
                        put("userId", line.userId); put("paidAmount", line.paid); put("shareAmount", line.share); put("netAmount", cents(line.paid - line.share))
                    }
                }))
            }
        }
        router.get("api/me/travel-trips/{id}/settlements") { call ->
            val (tripId, _) = joined(call)
            JsonArray(settlements[tripId].orEmpty().map(::settlementJson))
        }
        router.post("api/me/travel-trips/{id}/settlements") { call ->
            val (tripId, names) = joined(call)
            val name = call.body.requireString("name").trim().ifEmpty { badRequest("快照名称不能为空") }
            val tripBills = billsOf(tripId)
            if (tripBills.isEmpty()) badRequest("暂无可分账的账单")
            val settlement = Settlement(
                UUID.randomUUID().toString(), name, now(), computeLines(tripId, names),
                tripBills.flatMap { bill -> bill.shares.filter { !it.isExcluded }.map { Triple(bill.id, it.userId, it.shareAmount) } },
            )
            settlements.getOrPut(tripId) { mutableListOf() }.add(0, settlement)
            JsonPrimitive(settlement.id)
        }
        router.post("api/me/travel-trips/{id}/settlements/{settlementId}/lines/{lineId}/confirm") { call ->
            ownLine(call) { it.confirmedAtUtc = now() }
        }
        router.post("api/me/travel-trips/{id}/settlements/{settlementId}/lines/{lineId}/paid") { call ->
            ownLine(call) { it.paidAtUtc = now() }
        }
        references(router, "cms-references", "cmsContentId", cmsRefs, contents)
        references(router, "route-references", "travelRouteId", routeRefs, routes)
        references(router, "guide-booking-references", "guideBookingId", guideRefs, bookings)
    }

    private fun references(router: Router, path: String, idField: String, store: MutableMap<String, MutableList<Reference>>, sources: (String, String?) -> List<JsonObject>) {
        val base = "api/me/travel-trips/{id}/$path"
        router.get(base) { call ->
            val (tripId, _) = joined(call)
            JsonArray(store[tripId].orEmpty().map { referenceJson(it) })
        }
        router.get("$base/search") { call ->
            joined(call)
            val keyword = call.query("keyword")
            val title = when (idField) { "cmsContentId" -> "title"; "travelRouteId" -> "routeName"; else -> "guideDisplayName" }
            call.paged(
                sources(call.requireUser().id, call.query("sourceScope"))
                    .filter { keyword == null || (it[title] as JsonPrimitive).content.contains(keyword, ignoreCase = true) },
            ) { it }
        }
        // Guide bookings have no candidate lookup.
        if (idField != "guideBookingId") router.get("$base/candidates/{sourceId}") { call ->
            joined(call)
            val source = source(call, sources, idField, call.path("sourceId"))
            if (idField == "cmsContentId") {
                buildJsonObject {
                    put("cmsContentId", call.path("sourceId")); put("title", source["title"]!!); put("summary", source["summary"] ?: JsonPrimitive(null as String?))
                }
            } else {
                buildJsonObject { put(idField, call.path("sourceId")); put("routeName", source["routeName"] ?: notFound("路线不存在")) }
            }
        }
        router.post(base) { call ->
            val (tripId, _) = joined(call)
            val body = call.body
            val sourceId = body.requireString(idField)
            val refs = store.getOrPut(tripId) { mutableListOf() }
            if (refs.any { it.sourceId == sourceId }) badRequest("已添加到行程参考")
            val reference = Reference(UUID.randomUUID().toString(), sourceId, source(call, sources, idField, sourceId), body.string("remark"), body.string("extractedAddress"), body.string("extractedOpenHours"))
            refs += reference
            JsonPrimitive(reference.id)
        }
        router.put("$base/{referenceId}") { call ->
            val (tripId, _) = joined(call)
            val reference = store[tripId].orEmpty().firstOrNull { it.id == call.path("referenceId") } ?: notFound("参考不存在")
            val body = call.body
            reference.remark = body.string("remark")
            if (idField == "cmsContentId") {
                reference.address = body.string("extractedAddress")
                reference.openHours = body.string("extractedOpenHours")
            }
            null
        }
        router.delete("$base/{referenceId}") { call ->
            val (tripId, _) = joined(call)
            if (store[tripId]?.removeIf { it.id == call.path("referenceId") } != true) notFound("参考不存在")
            null
        }
    }

    private fun source(call: Call, sources: (String, String?) -> List<JsonObject>, idField: String, sourceId: String): JsonObject =
        sources(call.requireUser().id, null).firstOrNull { (it[idField] as JsonPrimitive).content == sourceId }
            ?: published(idField, sourceId) ?: notFound("参考来源不存在")

    private fun referenceJson(reference: Reference): JsonObject = JsonObject(
        reference.source - "sourceScope" + buildJsonObject {
            put("id", reference.id)
            put("remark", reference.remark)
            if ("cmsContentId" in reference.source) {
                put("extractedAddress", reference.address)
                put("extractedOpenHours", reference.openHours)
            }
        },
    )

    private fun now(): String = Instant.now(clock).toString()

    private fun cents(value: Double): Double = (value * 100).roundToLong() / 100.0

    /** The trip id and its members, when the caller has joined it. */
    private fun joined(call: Call): Pair<String, Map<String, String>> {
        val tripId = call.path("id")
        return tripId to (members(tripId, call.requireUser()) ?: notFound("行程不存在"))
    }

    /** Changes the settlement line [call] names; only its own user may confirm it or mark it paid. */
    private fun ownLine(call: Call, change: (Line) -> Unit): Nothing? {
        val (tripId, _) = joined(call)
        val settlement = settlements[tripId].orEmpty().firstOrNull { it.id == call.path("settlementId") } ?: notFound("AA 快照不存在")
        val line = settlement.lines.firstOrNull { it.id == call.path("lineId") } ?: notFound("分账记录不存在")
        if (line.userId != call.requireUser().id) throw ApiError(403, "只能操作自己的分账")
        change(line)
        if (settlement.completedAtUtc == null && settlement.lines.all { it.confirmedAtUtc != null && it.paidAtUtc != null }) settlement.completedAtUtc = now()
        return null
    }

    /** One line per member and bill participant: what they paid, their share of the bills. */
    private fun computeLines(tripId: String, names: Map<String, String>): List<Line> {
        val tripBills = billsOf(tripId)
        val userIds = (names.keys + tripBills.flatMap { bill -> bill.shares.map { it.userId } + bill.payerUserId }).distinct()
        return userIds.map { userId ->
            Line(
                UUID.randomUUID().toString(), userId, names[userId].orEmpty(),
                cents(tripBills.filter { it.payerUserId == userId }.sumOf { it.amount }),
                cents(tripBills.sumOf { bill -> bill.shares.filter { it.userId == userId && !it.isExcluded }.sumOf { it.shareAmount } }),
            )
        }
    }

    private fun settlementJson(settlement: Settlement): JsonObject = buildJsonObject {
        put("id", settlement.id)
        put("name", settlement.name)
        put("status", settlement.status)
        put("generatedAtUtc", settlement.generatedAtUtc)
        put("completedAtUtc", settlement.completedAtUtc)
        put("lines", JsonArray(settlement.lines.map { line ->
            buildJsonObject {
                put("id", line.id); put("userId", line.userId); put("displayName", line.displayName)
                put("paidAmount", line.paid); put("shareAmount", line.share); put("netAmount", cents(line.paid - line.share))
                put("isConfirmed", line.confirmedAtUtc != null); put("isPaid", line.paidAtUtc != null)
                put("confirmedAtUtc", line.confirmedAtUtc); put("paidAtUtc", line.paidAtUtc)
            }
        }))
        put("billShares", JsonArray(settlement.billShares.map { (billId, userId, amount) ->
            buildJsonObject { put("billId", billId); put("userId", userId); put("shareAmount", amount) }
        }))
    }
}
