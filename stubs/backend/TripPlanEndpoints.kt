// Stands in for the app's backend: a trip's itinerary (days and their entries), its shared supplies checklist (assign, confirm ready) and supply templates.
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** State is kept per trip id; [userById] names assignees. */
internal class TripPlanEndpoints(
    private val clock: Clock,
    private val userById: (String) -> StubUser?,
) {
    private class Entry(
        val id: String,
        var title: String,
        var startTime: String?,
        var endTime: String?,
        var address: String?,
        var remark: String?,
        var transportation: String?,
        var navigationNote: String?,
        var sort: Int,
        var transportationModes: List<String>,
    )

    private class Day(val id: String, var title: String, var travelDate: String, var sort: Int, var remark: String?, val entries: MutableList<Entry> = mutableListOf())

    /** confirmStatus 1 pending, 2 confirmed. */
    private class Assignment(val userId: String, var confirmStatus: Int = 1, var confirmedAtUtc: String? = null)

    private class Supply(
        val id: String,
        var name: String,
        var categoryCode: String,
        var quantity: Int,
        var sort: Int,
        var remark: String?,
        var assignments: List<Assignment>,
    )

    private class TemplateItem(val name: String, val categoryCode: String, val quantity: Int, val remark: String?)

    private class Template(val id: String, val ownerId: String, val name: String, val items: List<TemplateItem>)

    private val days = mutableMapOf<String, MutableList<Day>>()
    private val supplies = mutableMapOf<String, MutableList<Supply>>()
    private val templates = mutableListOf<Template>()

    fun register(router: Router) {
        router.get("api/me/travel-trips/{id}/days") { call ->
            call.requireUser()
            JsonArray(daysOf(call).sortedWith(compareBy<Day> { it.sort }.thenBy { it.travelDate }).map(::dayJson))
        }
        router.post("api/me/travel-trips/{id}/days") { call ->
            call.requireUser()
            val body = call.body
            val day = Day(UUID.randomUUID().toString(), title(body), date(body), body.requireInt("sort"), body.string("remark"))
            daysOf(call) += day
            JsonPrimitive(day.id)
        }
        router.put("api/me/travel-trips/{id}/days/{dayId}") { call ->
            call.requireUser()
            val day = dayOf(call)
            val body = call.body
            day.title = title(body)
            day.travelDate = date(body)
            day.sort = body.requireInt("sort")
            day.remark = body.string("remark")
            null
        }
        router.delete("api/me/travel-trips/{id}/days/{dayId}") { call ->
            call.requireUser()
            daysOf(call).remove(dayOf(call))
            null
        }
        router.post("api/me/travel-trips/{id}/days/{dayId}/entries") { call ->
            call.requireUser()
            val entry = Entry(UUID.randomUUID().toString(), "", null, null, null, null, null, null, 0, emptyList())
            fill(entry, call.body)
            dayOf(call).entries += entry
            JsonPrimitive(entry.id)
        }
        router.put("api/me/travel-trips/{id}/days/{dayId}/entries/{entryId}") { call ->
            call.requireUser()
            fill(entryOf(call), call.body)
            null
        }
        router.delete("api/me/travel-trips/{id}/days/{dayId}/entries/{entryId}") { call ->
            call.requireUser()
            dayOf(call).entries.remove(entryOf(call))
            null
        }

        router.get("api/me/travel-trips/{id}/supplies") { call ->
            val user = call.requireUser()
            JsonArray(suppliesOf(call).sortedBy { it.sort }.map { supplyJson(it, user) })
        }
        router.post("api/me/travel-trips/{id}/supplies") { call ->
            call.requireUser()
            val body = call.body
            val supply = Supply(UUID.randomUUID().toString(), "", "", 1, body.requireInt("sort"), null, emptyList())
            fill(supply, body)
            suppliesOf(call) += supply
            JsonPrimitive(supply.id)
        }
        router.put("api/me/travel-trips/{id}/supplies/{supplyItemId}") { call ->
            call.requireUser()
            val supply = supplyOf(call)
            supply.sort = call.body.requireInt("sort")
            fill(supply, call.body)
            null
        }
        router.delete("api/me/travel-trips/{id}/supplies/{supplyItemId}") { call ->
            call.requireUser()
            suppliesOf(call).remove(supplyOf(call))
            null
        }
        router.post("api/me/travel-trips/{id}/supplies/{supplyItemId}/confirm") { call ->
            val user = call.requireUser()
            val assignment = supplyOf(call).assignments.firstOrNull { it.userId == user.id }
                ?: throw ApiError(403, "只有负责人可以确认该物资")
            val confirmed = (call.body["confirmed"] as? JsonPrimitive)?.booleanOrNull ?: badRequest("缺少参数 confirmed")
            assignment.confirmStatus = if (confirmed) 2 else 1
            assignment.confirmedAtUtc = if (confirmed) Instant.now(clock).toString() else null
            null
        }

        router.get("api/me/travel-trips/{id}/supply-templates") { call ->
            val user = call.requireUser()
            JsonArray(templates.filter { it.ownerId == user.id }.map { template ->
                buildJsonObject {
                    put("id", template.id)
                    put("name", template.name)
                    put("itemCount", template.items.size)
                }
            })
        }
        router.post("api/me/travel-trips/{id}/supply-templates") { call ->
            val user = call.requireUser()
            val name = call.body.requireString("name")
            val items = suppliesOf(call).sortedBy { it.sort }.map { TemplateItem(it.name, it.categoryCode, it.quantity, it.remark) }
            if (items.isEmpty()) badRequest("物资清单为空，无法保存为模板")
            val template = Template(UUID.randomUUID().toString(), user.id, name, items)
            templates += template
            JsonPrimitive(template.id)
        }
        router.post("api/me/travel-trips/{id}/supply-templates/apply") { call ->
            val user = call.requireUser()
            val templateId = call.body.requireString("templateId")
            val template = templates.firstOrNull { it.id == templateId && it.ownerId == user.id } ?: notFound("模板不存在")
            val list = suppliesOf(call)
            var sort = list.maxOfOrNull { it.sort } ?: 0
            template.items.forEach { item ->
                list += Supply(UUID.randomUUID().toString(), item.name, item.categoryCode, item.quantity, ++sort, item.remark, emptyList())
            }
            null
        }
    }

    /** The trip's itinerary and supplies counts, for its workbench. */
    fun workbenchCounts(tripId: String): Map<String, Int> = mapOf(
        "itineraryDayCount" to days[tripId].orEmpty().size,
        "itineraryItemCount" to days[tripId].orEmpty().sumOf { it.entries.size },
        "supplyItemCount" to supplies[tripId].orEmpty().size,
        "pendingSupplyConfirmationCount" to supplies[tripId].orEmpty().count { supply -> supply.assignments.any { it.confirmStatus != 2 } },
    )

    private fun daysOf(call: Call): MutableList<Day> = days.getOrPut(call.path("id")) { mutableListOf() }

    private fun dayOf(call: Call): Day = daysOf(call).firstOrNull { it.id == call.path("dayId") } ?: notFound("行程日不存在")

    private fun entryOf(call: Call): Entry = dayOf(call).entries.firstOrNull { it.id == call.path("entryId") } ?: notFound("行程项不存在")

    private fun suppliesOf(call: Call): MutableList<Supply> = supplies.getOrPut(call.path("id")) { mutableListOf() }

    private fun supplyOf(call: Call): Supply = suppliesOf(call).firstOrNull { it.id == call.path("supplyItemId") } ?: notFound("物资不存在")

    private fun title(body: JsonObject): String = body.requireString("title").also { if (it.length > 50) badRequest("标题不能超过 50 个字") }

    private fun date(body: JsonObject): String {
        val text = body.requireString("travelDate")
        return runCatching { LocalDate.parse(text.take(10)).toString() }.getOrNull() ?: badRequest("日期格式不正确")
    }

    private fun time(body: JsonObject, name: String): String? =
        body.string(name)?.also { if (!Regex("^([01]\\d|2[0-3]):[0-5]\\d$").matches(it)) badRequest("时间格式不正确") }

    private fun fill(entry: Entry, body: JsonObject) {
        val start = time(body, "startTime")
        val end = time(body, "endTime")
        if (start != null && end != null && end < start) badRequest("结束时间不能早于开始时间")
        entry.title = title(body)
        entry.startTime = start
        entry.endTime = end
        entry.address = body.string("address")
        entry.remark = body.string("remark")
        entry.transportation = body.string("transportation")
        entry.navigationNote = body.string("navigationNote")
        entry.sort = body.requireInt("sort")
        entry.transportationModes = (body["transportationModes"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
    }

    private fun fill(supply: Supply, body: JsonObject) {
        val code = body.requireString("categoryCode")
        if (code !in SupplyCategories) badRequest("物资分类不正确")
        val quantity = body.requireInt("quantity")
        if (quantity !in 1..999) badRequest("数量需在 1 到 999 之间")
        val assignees = (body["assigneeUserIds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.distinct() ?: emptyList()
        assignees.forEach { userById(it) ?: badRequest("负责人不存在") }
        supply.name = body.requireString("name")
        supply.categoryCode = code
        supply.quantity = quantity
        supply.remark = body.string("remark")
        // Keeps the confirmation of assignees that stay on the item.
        supply.assignments = assignees.map { id -> supply.assignments.firstOrNull { it.userId == id } ?: Assignment(id) }
    }

    private fun dayJson(day: Day): JsonObject = buildJsonObject {
        put("id", day.id)
        put("title", day.title)
        put("travelDate", day.travelDate)
        put("sort", day.sort)
        put("remark", day.remark)
        put("entries", JsonArray(day.entries.sortedBy { it.sort }.map { entry ->
            buildJsonObject {
                put("id", entry.id)
                put("title", entry.title)
                put("startTime", entry.startTime)
                put("endTime", entry.endTime)
                put("address", entry.address)
                put("remark", entry.remark)
                put("transportation", entry.transportation)
                put("navigationNote", entry.navigationNote)
                put("sort", entry.sort)
                put("transportationModes", JsonArray(entry.transportationModes.map(::JsonPrimitive)))
            }
        }))
    }

    private fun supplyJson(supply: Supply, user: StubUser): JsonObject = buildJsonObject {
        val mine = supply.assignments.firstOrNull { it.userId == user.id }
        put("id", supply.id)
        put("name", supply.name)
        put("categoryCode", supply.categoryCode)
        put("categoryName", SupplyCategories.getValue(supply.categoryCode))
        put("quantity", supply.quantity)
        put("remark", supply.remark)
        put("sort", supply.sort)
        put("unconfirmedCount", supply.assignments.count { it.confirmStatus != 2 })
        put("isAssignedToCurrentUser", mine != null)
        put("myConfirmStatus", mine?.confirmStatus?.let(::JsonPrimitive) ?: JsonNull)
        put("assignments", JsonArray(supply.assignments.map { assignment ->
            buildJsonObject {
                put("userId", assignment.userId)
                put("displayName", userById(assignment.userId)?.displayName ?: "成员")
                put("confirmStatus", assignment.confirmStatus)
                put("confirmedAtUtc", assignment.confirmedAtUtc)
            }
        }))
    }

    private companion object {
        val SupplyCategories: Map<String, String> = linkedMapOf(
            "documents" to "证件",
            "clothing" to "衣物",
            "electronics" to "电子",
            "toiletries" to "洗护",
            "medicine" to "药品",
            "food" to "食品",
            "gear" to "装备",
            "other" to "其他",
        )
    }
}
