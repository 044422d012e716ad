/*
 * Maps server budget lines, bills and receipts into screen previews with readable titles, works
 * out who the current user is and whether they may change a bill, and drives the bill detail and
 * editor pages through shared MutableState holders. fillBillDraft copies one bill into the draft
 * fields that both openBillDetail and updateBill use, and openNewBillEditor resets those fields
 * for a new bill. saveBill turns the draft into participant requests. The save and delete actions
 * check their preconditions at once, then launch on the given scope and pass every state holder to
 * a named handler, which they invoke with the coroutine's scope.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order matters: the first entry is the default subject of a new bill in openNewBillEditor. Codes
 * are matched without regard to case by tripBudgetCategoryTitle and
 * availableTripBudgetCategoryOptionPairs.
 */
internal val tripBudgetCategoryOptions: List<TripBudgetCategoryOption> = listOf(
    TripBudgetCategoryOption("food", "餐饮"),
    TripBudgetCategoryOption("stay", "住宿"),
    TripBudgetCategoryOption("transport", "交通"),
    TripBudgetCategoryOption("ticket", "门票"),
    TripBudgetCategoryOption("shopping", "购物"),
    TripBudgetCategoryOption("entertainment", "娱乐"),
    TripBudgetCategoryOption("supply", "物资"),
    TripBudgetCategoryOption("communication", "通讯"),
    TripBudgetCategoryOption("insurance", "保险"),
    TripBudgetCategoryOption("emergency", "应急"),
    TripBudgetCategoryOption("other", "其他"),
)

/**
 * Pairs of code and title. When no payment method has been used yet, the first code is the default
 * for a new bill.
 */
internal val tripPaymentMethodOptions: List<Pair<String, String>> = listOf(
    "wechat" to "微信",
    "alipay" to "支付宝",
    "cash" to "现金",
    "card" to "银行卡",
    "other" to "其他",
)

/** Members shown when the screen runs without a repository (previews). */
internal val tripBudgetBillingSampleMembers: List<TravelTripMemberItem> = listOf(
    TravelTripMemberItem(
        id = "sample-member-1",
        userId = "sample-user-1",
        userName = "traveler",
        displayName = "我",
        role = TravelTripMemberRoles.Creator,
        permissionLevel = TravelTripPermissionLevels.Manage,
        status = 2,
    ),
)

/**
 * Looks the code up without regard to case. An unknown code is shown as the raw code, so "FOOD"
 * gets the food title while "misc" stays "misc".
 */
private fun tripBudgetCategoryTitle(code: String): String =
    tripBudgetCategoryOptions.firstOrNull { it.code.equals(code, ignoreCase = true) }?.title ?: code

/**
 * Any value outside the four known split modes gets the unset label rather than failing.
 */
private fun tripSplitModeTitle(mode: Int): String = when (mode) {
    TravelTripBillSplitModes.Average -> "均摊"
    TravelTripBillSplitModes.Ratio -> "按比例"
    TravelTripBillSplitModes.Headcount -> "按人数"
    TravelTripBillSplitModes.Manual -> "手动"
    else -> "未设置"
}

/** Categories still free for a line: those used by other lines are left out, the edited line keeps its own. */
internal fun availableTripBudgetCategoryOptionPairs(
    lineSubjects: List<Pair<String, String>>,
    editingLineId: String?,
): List<Pair<String, String>> {
    // Each pair is a line id and a subject code. Example: lines (a, food) and (b, stay) while
    // editing b: only food counts as taken, so stay is still offered for b. When editingLineId is
    // null, every subject already in use is removed.
    val taken = lineSubjects.filter { it.first != editingLineId }.map { it.second.lowercase() }.toSet()
    // Both sides are lowercased, so a stored "Food" still blocks "food". The result keeps the
    // catalog order.
    return tripBudgetCategoryOptions.filter { it.code.lowercase() !in taken }.map { it.code to it.title }
}

/**
 * The threshold becomes a Float here, and the budget line editor later cuts it to a whole number
 * for its text field.
 */
internal fun TravelTripBudgetLineItem.toTripBudgetLinePreview(): TripBudgetLinePreview = TripBudgetLinePreview(
    id = id,
    subjectCode = subjectCode,
    subject = tripBudgetCategoryTitle(subjectCode),
    budgetAmount = budgetAmount,
    usedAmount = usedAmount,
    threshold = alertThreshold.toFloat(),
    remark = remark.orEmpty(),
    sort = sort,
)

/**
 * Receipts are sorted by their sort field before the file ids are taken, so receiptFileIds follows
 * display order. splitModeValue keeps the raw mode for the editor, and splitMode holds the label.
 */
internal fun TravelTripExpenseBillListItem.toTripBillPreview(): TripBillPreview = TripBillPreview(
    id = id,
    subjectCode = subjectCode,
    subject = tripBudgetCategoryTitle(subjectCode),
    occurredAtUtc = occurredAtUtc,
    payer = payerDisplayName,
    payerUserId = payerUserId,
    travelDate = travelDate.orEmpty(),
    amount = amount,
    paymentMethodCode = paymentMethodCode,
    splitModeValue = splitMode,
    splitMode = tripSplitModeTitle(splitMode),
    receiptCount = receipts.size,
    receiptFileIds = receipts.sortedBy { it.sort }.map { it.fileId },
    createdBy = createdBy,
    participants = participants,
    remark = remark,
)

/**
 * Sizes of 1,048,576 bytes and up show one decimal in MB. Smaller sizes round up to whole KB, so 1
 * byte shows 1 KB, 1025 bytes show 2 KB and 1,572,864 bytes show 1.5 MB. A created time that
 * cannot be parsed is shown as given.
 */
internal fun TravelTripReceiptLibraryItem.toTripReceiptPreview(): TripReceiptPreview = TripReceiptPreview(
    id = fileId,
    fileName = originalFileName,
    contentType = contentType,
    accessUrl = accessUrl,
    detail = listOf(
        if (size >= 1024 * 1024) "%.1f MB".format(size / 1024.0 / 1024.0) else "${(size + 1023) / 1024} KB",
        createdAt.toTripOccurredAtDisplayText(),
    ).joinToString(" · "),
    selected = false,
)

/**
 * The user the screen acts as: the signed-in id when known, else the only member, else the only
 * bill author.
 */
internal fun resolveTripBudgetBillingCurrentUserId(
    currentUserId: String?,
    bills: List<TripBillPreview>,
    members: List<TravelTripMemberItem>,
): String? =
    currentUserId?.takeIf { it.isNotBlank() }
        ?: members.singleOrNull()?.userId
        ?: bills.map { it.createdBy }.distinct().singleOrNull()

/** Receipts whose deletion the server has not reflected yet: those it still lists. */
internal fun pendingTripReceiptDeletionIdsAfterReadback(
    pendingReceiptIds: Set<String>,
    visibleReceiptIds: List<String>,
): Set<String> = pendingReceiptIds.filterTo(mutableSetOf()) { it in visibleReceiptIds }

/** The author or the payer of a bill may change it. */
internal fun isEditableBy(
    bill: TripBillPreview,
    currentUserId: String?,
    currentUserName: String,
    currentDisplayName: String,
): Boolean =
    (!currentUserId.isNullOrBlank() && (bill.createdBy == currentUserId || bill.payerUserId == currentUserId)) ||
        (currentUserName.isNotBlank() && bill.createdBy == currentUserName) ||
        (currentDisplayName.isNotBlank() && bill.createdBy == currentDisplayName)

/**
 * Any text that Instant.parse rejects, blank text included, gives null instead of throwing.
 */
internal fun String.toTripInstantOrNull(): Instant? = runCatching { Instant.parse(this) }.getOrNull()

/**
 * Formats in the device's default time zone. Text that is not an ISO instant is returned
 * unchanged, so the display never fails.
 */
internal fun String.toTripOccurredAtDisplayText(): String =
    toTripInstantOrNull()
        ?.atZone(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        ?: this

/** Today when it falls inside the trip, else the trip's first day. */
internal fun TripSummary.defaultBillTravelDate(): String {
    val today = LocalDate.now()
    // A start date that cannot be parsed makes the function return today without checking the end.
    val start = runCatching { LocalDate.parse(startDateIso) }.getOrNull() ?: return today.toString()
    // A missing or unparsable end makes the trip a single day, so any day other than the start
    // gives the start.
    val end = runCatching { LocalDate.parse(endDateIso) }.getOrNull() ?: start
    // Both bounds are inclusive, so the first and the last trip day each count as inside.
    return if (today < start || today > end) start.toString() else today.toString()
}

/** Reads the picked document: its display name, type and bytes. */
internal suspend fun Context.toTripReceiptUploadPayload(uri: Uri): TripReceiptUploadPayload = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher because the provider query and the full read block.
    val resolver = contentResolver
    // The name comes from the provider's display-name column, else from the last segment of the
    // URI path, else from a fixed default.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "receipt"
    // When the resolver knows no type, a name ending in .pdf is taken as PDF and anything else as
    // JPEG.
    val mimeType = resolver.getType(uri) ?: if (name.endsWith(".pdf", ignoreCase = true)) "application/pdf" else "image/jpeg"
    // Reads the whole file into memory. A null stream throws an IllegalStateException through
    // error(), and it reaches the caller.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取所选文件")
    TripReceiptUploadPayload(name, mimeType, bytes)
}

/**
 * BigDecimal.valueOf goes through the double's shortest text, so 12.0 becomes "12" and 12.5 stays
 * "12.5". toPlainString keeps 1000.0 as "1000" instead of "1E+3" after the zeros are stripped.
 */
private fun Double.toTripAmountText(): String = BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()

/**
 * Fills the draft fields that the detail page and the editor share. It leaves editingBill,
 * viewingBill and the page alone; its callers set those.
 */
private fun fillBillDraft(
    bill: TripBillPreview,
    billOccurredAt: MutableState<String>,
    billTravelDate: MutableState<String>,
    billSubjectCode: MutableState<String>,
    billAmount: MutableState<String>,
    billPaymentMethodCode: MutableState<String>,
    billRemark: MutableState<String>,
    billSplitMode: MutableState<Int>,
    payerUserId: MutableState<String?>,
    payerDisplayName: MutableState<String?>,
    availableMembers: MutableState<List<TravelTripMemberItem>>,
    billParticipants: MutableState<List<TripBillParticipantDraft>>,
) {
    billOccurredAt.value = bill.occurredAtUtc
    billTravelDate.value = bill.travelDate
    billSubjectCode.value = bill.subjectCode
    // Goes through toTripAmountText so that 80.0 shows as "80" in the amount field.
    billAmount.value = bill.amount.toTripAmountText()
    billPaymentMethodCode.value = bill.paymentMethodCode
    billRemark.value = bill.remark.orEmpty()
    billSplitMode.value = bill.splitModeValue
    payerUserId.value = bill.payerUserId
    payerDisplayName.value = bill.payer
    // A missing ratio becomes a blank field, and a missing headcount defaults to "1".
    val drafts = bill.participants.map { participant ->
        TripBillParticipantDraft(
            userId = participant.userId,
            displayName = participant.displayName,
            ratio = participant.ratio?.toTripAmountText().orEmpty(),
            headcount = participant.headcount?.toString() ?: "1",
            shareAmount = participant.shareAmount.toTripAmountText(),
            isExcluded = participant.isExcluded,
        )
    }
    // Members not on the bill are added after the bill's own participants as excluded drafts, so
    // the editor lists every member. Including one of them again only means clearing isExcluded. A
    // blank display name falls back to userName.
    billParticipants.value = drafts + availableMembers.value
        .filter { member -> drafts.none { it.userId == member.userId } }
        .map { TripBillParticipantDraft(it.userId, it.displayName.ifBlank { it.userName }, isExcluded = true) }
}

/**
 * Resets the draft for a new bill. A null editingBill is what marks the editor as creating rather
 * than editing a bill.
 */
internal fun openNewBillEditor(
    trip: TripSummary,
    editingBill: MutableState<TripBillPreview?>,
    billOccurredAt: MutableState<String>,
    billTravelDate: MutableState<String>,
    billSubjectCode: MutableState<String>,
    billAmount: MutableState<String>,
    lastPaymentMethodCode: MutableState<String>,
    billPaymentMethodCode: MutableState<String>,
    billRemark: MutableState<String>,
    billSplitMode: MutableState<Int>,
    availableMembers: MutableState<List<TravelTripMemberItem>>,
    payerUserId: MutableState<String?>,
    payerDisplayName: MutableState<String?>,
    billParticipants: MutableState<List<TripBillParticipantDraft>>,
    page: MutableState<TripBudgetBillingPage>,
) {
    editingBill.value = null
    // The current instant in ISO text, the same form that toTripOccurredAtDisplayText parses.
    billOccurredAt.value = Instant.now().toString()
    billTravelDate.value = trip.defaultBillTravelDate()
    billSubjectCode.value = tripBudgetCategoryOptions.first().code
    billAmount.value = ""
    // Reuses the last payment method. Blank means none has been used yet, so the first option is
    // chosen.
    billPaymentMethodCode.value = lastPaymentMethodCode.value.ifBlank { tripPaymentMethodOptions.first().first }
    billRemark.value = ""
    billSplitMode.value = TravelTripBillSplitModes.Average
    // A payer already chosen is kept from one new bill to the next. Only when none is set does the
    // first member become payer. With no members it stays null, and saveBill then refuses to save.
    if (payerUserId.value == null) {
        availableMembers.value.firstOrNull()?.let { member ->
            payerUserId.value = member.userId
            payerDisplayName.value = member.displayName.ifBlank { member.userName }
        }
    }
    // Every member starts as a participant who is included.
    billParticipants.value = availableMembers.value.map { member ->
        TripBillParticipantDraft(member.userId, member.displayName.ifBlank { member.userName })
    }
    page.value = TripBudgetBillingPage.BillEditor
}

/**
 * Shows a bill read-only. viewingBill is set and editingBill cleared before the draft is filled,
 * so the detail page and the editor never both hold a bill.
 */
internal fun openBillDetail(
    editingBill: MutableState<TripBillPreview?>,
    viewingBill: MutableState<TripBillPreview?>,
    billOccurredAt: MutableState<String>,
    billTravelDate: MutableState<String>,
    billSubjectCode: MutableState<String>,
    billAmount: MutableState<String>,
    billPaymentMethodCode: MutableState<String>,
    billRemark: MutableState<String>,
    billSplitMode: MutableState<Int>,
    payerUserId: MutableState<String?>,
    payerDisplayName: MutableState<String?>,
    availableMembers: MutableState<List<TravelTripMemberItem>>,
    billParticipants: MutableState<List<TripBillParticipantDraft>>,
    page: MutableState<TripBudgetBillingPage>,
    bill: TripBillPreview,
) {
    editingBill.value = null
    viewingBill.value = bill
    fillBillDraft(
        bill, billOccurredAt, billTravelDate, billSubjectCode, billAmount, billPaymentMethodCode, billRemark,
        billSplitMode, payerUserId, payerDisplayName, availableMembers, billParticipants,
    )
    page.value = TripBudgetBillingPage.BillDetail
}

/**
 * Opens the editor on an existing bill, the reverse of openBillDetail. A non-null editingBill
 * switches the editor title to editing.
 */
internal fun updateBill(
    viewingBill: MutableState<TripBillPreview?>,
    editingBill: MutableState<TripBillPreview?>,
    billOccurredAt: MutableState<String>,
    billTravelDate: MutableState<String>,
    billSubjectCode: MutableState<String>,
    billAmount: MutableState<String>,
    billPaymentMethodCode: MutableState<String>,
    billRemark: MutableState<String>,
    billSplitMode: MutableState<Int>,
    payerUserId: MutableState<String?>,
    payerDisplayName: MutableState<String?>,
    availableMembers: MutableState<List<TravelTripMemberItem>>,
    billParticipants: MutableState<List<TripBillParticipantDraft>>,
    page: MutableState<TripBudgetBillingPage>,
    bill: TripBillPreview,
) {
    viewingBill.value = null
    editingBill.value = bill
    fillBillDraft(
        bill, billOccurredAt, billTravelDate, billSubjectCode, billAmount, billPaymentMethodCode, billRemark,
        billSplitMode, payerUserId, payerDisplayName, availableMembers, billParticipants,
    )
    page.value = TripBudgetBillingPage.BillEditor
}

/**
 * The participants as the server takes them: each carries only the figure its split mode reads
 * (none for an even split); the server works out the shares.
 */
internal fun tripBillParticipantRequests(
    splitMode: Int,
    participants: List<TripBillParticipantDraft>,
): List<CreateTravelTripExpenseParticipantRequest> = participants.map { draft ->
    CreateTravelTripExpenseParticipantRequest(
        userId = draft.userId,
        ratio = if (splitMode == TravelTripBillSplitModes.Ratio) draft.ratio.trim().toDoubleOrNull() else null,
        headcount = if (splitMode == TravelTripBillSplitModes.Headcount) draft.headcount.trim().toIntOrNull() else null,
        shareAmount = if (splitMode == TravelTripBillSplitModes.Manual) draft.shareAmount.trim().toDoubleOrNull() else null,
        isExcluded = draft.isExcluded,
    )
}

/**
 * Only the payer is checked here. The amount is handed on as a nullable Double, null when it is
 * blank or not a number. A blank occurred time becomes now, and a blank travel date becomes null.
 */
internal fun saveBill(
    tripRepository: TripRepository,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    editingBill: MutableState<TripBillPreview?>,
    payerUserId: MutableState<String?>,
    billAmount: MutableState<String>,
    billTravelDate: MutableState<String>,
    billSubjectCode: MutableState<String>,
    billPaymentMethodCode: MutableState<String>,
    billSplitMode: MutableState<Int>,
    billParticipants: MutableState<List<TripBillParticipantDraft>>,
    billOccurredAt: MutableState<String>,
    isSaving: MutableState<Boolean>,
    trip: TripSummary,
    billRemark: MutableState<String>,
    lastPaymentMethodCode: MutableState<String>,
    page: MutableState<TripBudgetBillingPage>,
    budgetLines: MutableState<List<TripBudgetLinePreview>>,
    bills: MutableState<List<TripBillPreview>>,
    pendingDeletedReceiptIds: MutableState<Set<String>>,
    receipts: MutableState<List<TripReceiptPreview>>,
    availableMembers: MutableState<List<TravelTripMemberItem>>,
    resolvedCurrentUserId: MutableState<String?>,
    payerDisplayName: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    val payer = payerUserId.value
    // A blank payer sets the error and returns before any coroutine starts.
    if (payer.isNullOrBlank()) {
        errorMessage.value = "请选择支付人"
        return
    }
    scope.launch {
        // The participant requests are built with the current split mode, so each carries only the
        // figure that mode reads.
        TripBudgetBillingScreenTripBudgetBillingScreenSaveBillClosure(
            isSaving, errorMessage, tripRepository, trip,
            billOccurredAt.value.ifBlank { Instant.now().toString() },
            billTravelDate.value.ifBlank { null },
            billAmount.value.trim().toDoubleOrNull(),
            billSubjectCode.value,
            billPaymentMethodCode.value,
            payer,
            billSplitMode.value,
            tripBillParticipantRequests(billSplitMode.value, billParticipants.value),
            editingBill, billRemark, lastPaymentMethodCode, page, tripRepository, scope, budgetLines, bills,
            pendingDeletedReceiptIds, receipts, availableMembers, resolvedCurrentUserId, payerUserId,
            payerDisplayName, isLoading,
        )(this)
    }
}

internal fun deleteBill(
    tripRepository: TripRepository?,
    scope: CoroutineScope,
    bills: MutableState<List<TripBillPreview>>,
    errorMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    trip: TripSummary,
    budgetLines: MutableState<List<TripBudgetLinePreview>>,
    pendingDeletedReceiptIds: MutableState<Set<String>>,
    receipts: MutableState<List<TripReceiptPreview>>,
    availableMembers: MutableState<List<TravelTripMemberItem>>,
    editingBill: MutableState<TripBillPreview?>,
    resolvedCurrentUserId: MutableState<String?>,
    payerUserId: MutableState<String?>,
    payerDisplayName: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    lastPaymentMethodCode: MutableState<String>,
    bill: TripBillPreview,
) {
    // Without a repository it returns without any error message.
    val repository = tripRepository ?: return
    scope.launch {
        TripBudgetBillingScreenTripBudgetBillingScreenDeleteBillClosure(
            isSaving, errorMessage, repository, trip, bill, repository, scope, budgetLines, bills,
            pendingDeletedReceiptIds, receipts, availableMembers, editingBill, resolvedCurrentUserId, payerUserId,
            payerDisplayName, isLoading, lastPaymentMethodCode,
        )(this)
    }
}

internal fun deleteReceipt(
    tripRepository: TripRepository?,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    trip: TripSummary,
    receiptsForDisplay: List<TripReceiptPreview>,
    pendingDeletedReceiptIds: MutableState<Set<String>>,
    receipts: MutableState<List<TripReceiptPreview>>,
    budgetLines: MutableState<List<TripBudgetLinePreview>>,
    bills: MutableState<List<TripBillPreview>>,
    availableMembers: MutableState<List<TravelTripMemberItem>>,
    editingBill: MutableState<TripBillPreview?>,
    resolvedCurrentUserId: MutableState<String?>,
    payerUserId: MutableState<String?>,
    payerDisplayName: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    lastPaymentMethodCode: MutableState<String>,
    receipt: TripReceiptPreview,
) {
    // Without a repository nothing happens. receiptsForDisplay is the list already stripped of
    // pending deletions, and it is passed on as is.
    val repository = tripRepository ?: return
    scope.launch {
        TripBudgetBillingScreenTripBudgetBillingScreenDeleteReceiptClosure(
            isSaving, errorMessage, repository, trip, receipt, receiptsForDisplay, pendingDeletedReceiptIds,
            receipts, repository, scope, budgetLines, bills, availableMembers, editingBill, resolvedCurrentUserId,
            payerUserId, payerDisplayName, isLoading, lastPaymentMethodCode,
        )(this)
    }
}
