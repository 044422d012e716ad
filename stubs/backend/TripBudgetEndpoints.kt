// Stands in for the app's backend: a trip's budget lines, expense bills (with the split worked out per participant) and receipt library.
package com.talnovik.triptz.stubs.backend

import java.time.Clock
import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** [userById] names payers and participants, whoever of the trip's members they are. */
internal class TripBudgetEndpoints(private val clock: Clock, private val userById: (String) -> StubUser? = { null }) {
    private class BudgetLine(val id: String, var subjectCode: String, var budgetAmount: Double, var alertThreshold: Double, var sort: Int, var remark: String?)

    private class Participant(val userId: String, val ratio: Double?, val headcount: Int?, var shareAmount: Double, val isExcluded: Boolean)

    /** splitMode 1 average, 2 ratio, 3 headcount, 4 manual. */
    private class Bill(
        val id: String,
        var occurredAtUtc: String,
        var travelDate: String?,
        var amount: Double,
        var subjectCode: String,
        var paymentMethodCode: String,
        var payerUserId: String,
        var splitMode: Int,
        var remark: String?,
        val createdBy: String,
        var participants: List<Participant>,
        var receiptFileIds: List<String>,
    )

    private class Receipt(val fileId: String, val fileName: String, val contentType: String, val size: Long, val createdAt: String, val remark: String?)

    private class TripBook(
        val lines: MutableList<BudgetLine> = mutableListOf(),
        val bills: MutableList<Bill> = mutableListOf(),
        val receipts: MutableList<Receipt> = mutableListOf(),
    )

    private val books = mutableMapOf<String, TripBook>()

    /** The trip's bills as the settlement reads them. */
    fun ledgerBills(tripId: String): List<TripLedgerEndpoints.Bill> = books[tripId]?.bills.orEmpty().map { bill ->
        TripLedgerEndpoints.Bill(bill.id, bill.payerUserId, bill.amount, bill.participants.map { TripLedgerEndpoints.Share(it.userId, it.shareAmount, it.isExcluded) })
    }

    /** The trip's bill count, spent amount and budget lines' total, for its workbench. */
    fun workbenchCounts(tripId: String): Map<String, Number> = books[tripId]?.let { book ->
        mapOf<String, Number>("billCount" to book.bills.size, "totalSpentAmount" to book.bills.sumOf { it.amount })
            .plus(if (book.lines.isEmpty()) emptyMap() else mapOf("budgetLineTotal" to book.lines.sumOf { it.budgetAmount }))
    }.orEmpty()

    fun register(router: Router) {
        router.get("api/me/travel-trips/{id}/budgets") { call ->
            val book = book(call)
            JsonArray(book.lines.sortedBy { it.sort }.map { line ->
                buildJsonObject {
                    put("id", line.id)
                    put("subjectCode", line.subjectCode)
                    put("budgetAmount", line.budgetAmount)
                    put("alertThreshold", line.alertThreshold)
                    put("sort", line.sort)
                    put("usedAmount", book.bills.filter { it.subjectCode.equals(line.subjectCode, ignoreCase = true) }.sumOf { it.amount })
                    put("remark", line.remark)
                }
            })
        }
        router.post("api/me/travel-trips/{id}/budgets") { call ->
            val book = book(call)
            val line = BudgetLine(UUID.randomUUID().toString(), "", 0.0, 0.0, 0, null)
            applyLine(book, line, call.body)
            book.lines += line
            JsonPrimitive(line.id)
        }
        router.put("api/me/travel-trips/{id}/budgets/{budgetLineId}") { call ->
            val book = book(call)
            applyLine(book, lineOf(book, call), call.body)
            null
        }
        router.delete("api/me/travel-trips/{id}/budgets/{budgetLineId}") { call ->
            val book = book(call)
            book.lines -= lineOf(book, call)
            null
        }
        router.get("api/me/travel-trips/{id}/expense-bills") { call ->
            val book = book(call)
            JsonArray(book.bills.sortedByDescending { it.occurredAtUtc }.map { bill -> billJson(book, bill) })
        }
        router.post("api/me/travel-trips/{id}/expense-bills") { call ->
            val book = book(call)
            val bill = Bill(UUID.randomUUID().toString(), "", null, 0.0, "", "", "", 1, null, call.requireUser().id, emptyList(), emptyList())
            applyBill(book, bill, call.body)
            book.bills += bill
            JsonPrimitive(bill.id)
        }
        router.put("api/me/travel-trips/{id}/expense-bills/{billId}") { call ->
            val book = book(call)
            val bill = book.bills.firstOrNull { it.id == call.path("billId") } ?: notFound("账单不存在")
            applyBill(book, bill, call.body)
            null
        }
        router.delete("api/me/travel-trips/{id}/expense-bills/{billId}") { call ->
            val book = book(call)
            if (!book.bills.removeIf { it.id == call.path("billId") }) notFound("账单不存在")
            null
        }
        router.get("api/me/travel-trips/{id}/receipt-files") { call ->
            val book = book(call)
            JsonArray(book.receipts.map { receipt ->
                buildJsonObject {
                    put("fileId", receipt.fileId)
                    put("originalFileName", receipt.fileName)
                    put("contentType", receipt.contentType)
                    put("size", receipt.size)
                    put("createdAt", receipt.createdAt)
                    put("remark", receipt.remark)
                    put("accessUrl", accessUrl(receipt.fileId))
                }
            })
        }
        router.post("api/me/travel-trips/{id}/receipt-files/upload") { call ->
            val book = book(call)
            val file = call.multipartFile("file") ?: badRequest("请选择凭证文件")
            if (!file.contentType.startsWith("image/") && file.contentType != "application/pdf") badRequest("仅支持图片或 PDF 文件")
            if (file.bytes.isEmpty()) badRequest("文件内容为空")
            val remark = call.multipartFile("remark")?.bytes?.decodeToString()?.takeIf { it.isNotBlank() }
            val receipt = Receipt(UUID.randomUUID().toString(), file.fileName.ifBlank { "receipt" }, file.contentType, file.bytes.size.toLong(), Instant.now(clock).toString(), remark)
            book.receipts += receipt
            JsonPrimitive(receipt.fileId)
        }
        router.delete("api/me/travel-trips/{id}/receipt-files/{fileId}") { call ->
            val book = book(call)
            val fileId = call.path("fileId")
            val receipt = book.receipts.firstOrNull { it.fileId == fileId } ?: notFound("凭证不存在")
            if (book.bills.any { fileId in it.receiptFileIds }) badRequest("凭证已被账单引用，请先从账单中移除")
            book.receipts -= receipt
            null
        }
    }

    private fun book(call: Call): TripBook {
        call.requireUser()
        return books.getOrPut(call.path("id")) { TripBook() }
    }

    private fun lineOf(book: TripBook, call: Call): BudgetLine =
        book.lines.firstOrNull { it.id == call.path("budgetLineId") } ?: notFound("预算分类不存在")

    private fun applyLine(book: TripBook, line: BudgetLine, body: JsonObject) {
        val subjectCode = body.requireString("subjectCode")
        if (book.lines.any { it !== line && it.subjectCode.equals(subjectCode, ignoreCase = true) }) badRequest("该预算分类已存在")
        val amount = body.double("budgetAmount") ?: badRequest("缺少参数 budgetAmount")
        if (amount <= 0.0) badRequest("预算金额必须大于 0")
        val threshold = body.double("alertThreshold") ?: 0.0
        if (threshold < 0.0 || threshold > 100.0) badRequest("提醒阈值需在 0 到 100 之间")
        line.subjectCode = subjectCode
        line.budgetAmount = amount
        line.alertThreshold = threshold
        line.sort = body.requireInt("sort")
        line.remark = body.string("remark")
    }

    private fun applyBill(book: TripBook, bill: Bill, body: JsonObject) {
        val amount = body.double("amount") ?: badRequest("缺少参数 amount")
        if (amount <= 0.0) badRequest("账单金额必须大于 0")
        val splitMode = body.requireInt("splitMode")
        if (splitMode !in 1..4) badRequest("分摊方式不正确")
        val payerUserId = body.requireString("payerUserId")
        val participants = (body["participants"] as? JsonArray).orEmpty().map { element ->
            val item = element as? JsonObject ?: badRequest("参与成员格式不正确")
            Participant(
                userId = item.requireString("userId"),
                ratio = item.double("ratio"),
                headcount = (item["headcount"] as? JsonPrimitive)?.intOrNull,
                shareAmount = item.double("shareAmount") ?: 0.0,
                isExcluded = (item["isExcluded"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        }.ifEmpty { listOf(Participant(payerUserId, null, null, 0.0, false)) }
        val receiptFileIds = (body["receiptFileIds"] as? JsonArray)?.map { it.jsonPrimitive.content }
        receiptFileIds?.firstOrNull { id -> book.receipts.none { it.fileId == id } }?.let { badRequest("凭证不存在") }
        split(amount, splitMode, participants)
        bill.occurredAtUtc = body.requireString("occurredAtUtc")
        bill.travelDate = body.string("travelDate")
        bill.amount = amount
        bill.subjectCode = body.requireString("subjectCode")
        bill.paymentMethodCode = body.requireString("paymentMethodCode")
        bill.payerUserId = payerUserId
        bill.splitMode = splitMode
        bill.remark = body.string("remark")
        bill.participants = participants
        if (receiptFileIds != null) bill.receiptFileIds = receiptFileIds
    }

    /** Works out each included participant's share in cents; the leftover cents go to the first ones. */
    private fun split(amount: Double, splitMode: Int, participants: List<Participant>) {
        val included = participants.filter { !it.isExcluded }
        if (included.isEmpty()) badRequest("至少需要一位参与成员")
        participants.filter { it.isExcluded }.forEach { it.shareAmount = 0.0 }
        val cents = (amount * 100).roundToLong()
        val weights: List<Double> = when (splitMode) {
            1 -> included.map { 1.0 }
            2 -> included.map { p -> p.ratio?.takeIf { it > 0.0 } ?: badRequest("请填写每位成员的比例") }
            3 -> included.map { p -> p.headcount?.takeIf { it > 0 }?.toDouble() ?: badRequest("请填写每位成员的人数") }
            else -> {
                if (abs(included.sumOf { it.shareAmount } - amount) > 0.01) badRequest("分摊金额合计与账单金额不一致")
                return
            }
        }
        val total = weights.sum()
        val shares = weights.map { (cents * it / total).toLong() }.toMutableList()
        var left = cents - shares.sum()
        var index = 0
        while (left > 0) {
            shares[index % shares.size] += 1
            left--
            index++
        }
        included.forEachIndexed { i, p -> p.shareAmount = shares[i] / 100.0 }
    }

    private fun billJson(book: TripBook, bill: Bill): JsonObject = buildJsonObject {
        put("id", bill.id)
        put("occurredAtUtc", bill.occurredAtUtc)
        put("travelDate", bill.travelDate)
        put("amount", bill.amount)
        put("subjectCode", bill.subjectCode)
        put("paymentMethodCode", bill.paymentMethodCode)
        put("payerUserId", bill.payerUserId)
        put("payerDisplayName", userById(bill.payerUserId)?.displayName ?: bill.payerUserId)
        put("splitMode", bill.splitMode)
        put("remark", bill.remark)
        put("createdBy", bill.createdBy)
        put("participants", JsonArray(bill.participants.map { p ->
            buildJsonObject {
                put("userId", p.userId)
                put("displayName", userById(p.userId)?.displayName ?: p.userId)
                p.ratio?.let { put("ratio", it) } ?: put("ratio", JsonNull)
                p.headcount?.let { put("headcount", it) } ?: put("headcount", JsonNull)
                put("shareAmount", p.shareAmount)
                put("isExcluded", p.isExcluded)
            }
        }))
        put("receipts", JsonArray(bill.receiptFileIds.mapIndexed { index, fileId ->
            buildJsonObject {
                put("fileId", fileId)
                put("sort", index + 1)
                put("accessUrl", accessUrl(fileId))
            }
        }))
    }

    private fun accessUrl(fileId: String) = "https://cdn.triptz.example/trip-receipts/$fileId"

    private fun JsonObject.double(name: String): Double? = (this[name] as? JsonPrimitive)?.doubleOrNull
}
