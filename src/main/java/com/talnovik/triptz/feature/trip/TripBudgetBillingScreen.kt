/*
 * Hosts the budget and billing screen of one trip. Every page, draft and list holder is remembered
 * with trip.id as its key, so opening another trip starts all of them afresh. The holders are
 * passed to the page body, the bottom bars and the action functions. A LaunchedEffect keyed on the
 * trip and repository loads the data, pull-to-refresh calls refreshBudgetBilling with
 * forceRefresh, and navigateBack moves one page up the flow. The budget helpers below fill and
 * close the line editor, check amounts, reorder lines and hold back actions while a draft has
 * unsaved changes, then launch the named handlers.
 */
package com.talnovik.triptz.feature.trip

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Budget and billing flow of one trip: total budget and budget lines, expense bills with their
 * split, and the receipt library. All state lives here and is handed to the page body
 * ([TripBudgetBillingScreenTripBudgetBillingScreenClosure9]) and the page actions.
 */
@Composable
internal fun TripBudgetBillingScreen(
    trip: TripSummary,
    initialBills: Boolean,
    repository: TripRepository?,
    currentUserId: String?,
    currentUserName: String?,
    currentUserDisplayName: String?,
    onBack: () -> Unit,
    onOpenSettlement: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Opens on the bill list when initialBills is set, else on the budget page.
    val page = remember(trip.id) {
        mutableStateOf(if (initialBills) TripBudgetBillingPage.Bills else TripBudgetBillingPage.Budget)
    }
    val budgetLines = remember(trip.id) { mutableStateOf<List<TripBudgetLinePreview>>(emptyList()) }
    val bills = remember(trip.id) { mutableStateOf<List<TripBillPreview>>(emptyList()) }
    val receipts = remember(trip.id) { mutableStateOf<List<TripReceiptPreview>>(emptyList()) }
    val pendingDeletedReceiptIds = remember(trip.id) { mutableStateOf<Set<String>>(emptySet()) }
    val availableMembers = remember(trip.id) { mutableStateOf<List<TravelTripMemberItem>>(emptyList()) }
    // These three are seeded from the arguments only when first remembered for a trip. Because
    // remember is keyed on trip.id alone, later changes to currentUserId or the display name do
    // not reach them.
    val resolvedCurrentUserId = remember(trip.id) { mutableStateOf(currentUserId) }
    val payerUserId = remember(trip.id) { mutableStateOf(currentUserId) }
    val payerDisplayName = remember(trip.id) { mutableStateOf(currentUserDisplayName) }
    val isLoading = remember(trip.id) { mutableStateOf(false) }
    val isSaving = remember(trip.id) { mutableStateOf(false) }
    val errorMessage = remember(trip.id) { mutableStateOf<String?>(null) }
    // Stays empty until a payment method is used. openNewBillEditor then falls back to the first
    // option.
    val lastPaymentMethodCode = remember(trip.id) { mutableStateOf("") }

    // Starts as trip.totalBudget and may be null. The page body shows a null total as 0.
    val currentTotalBudget = remember(trip.id) { mutableStateOf(trip.totalBudget) }
    val totalBudgetAmount = remember(trip.id) { mutableStateOf("") }
    val editingBudgetLine = remember(trip.id) { mutableStateOf<TripBudgetLinePreview?>(null) }
    val budgetSubjectCode = remember(trip.id) { mutableStateOf("") }
    val budgetAmount = remember(trip.id) { mutableStateOf("") }
    val budgetAlertThreshold = remember(trip.id) { mutableStateOf("") }
    val budgetRemark = remember(trip.id) { mutableStateOf("") }
    val showBudgetLineEditorDialog = remember(trip.id) { mutableStateOf(false) }
    val budgetLineMenuAnchor = remember(trip.id) { mutableStateOf<TripContextMenuAnchor?>(null) }
    val budgetLineMenuTarget = remember(trip.id) { mutableStateOf<TripBudgetLinePreview?>(null) }
    val pendingDeleteBudgetLine = remember(trip.id) { mutableStateOf<TripBudgetLinePreview?>(null) }
    // Holds the action that switchBudgetDraft held back while the budget line draft was dirty,
    // waiting for the user to confirm.
    val pendingBudgetDraftAction = remember(trip.id) { mutableStateOf<(() -> Unit)?>(null) }
    // Set to the id of a budget line when it is saved. It is passed to the page body and to
    // saveBudgetLine's handler.
    val recentlySavedBudgetLineId = remember(trip.id) { mutableStateOf<String?>(null) }

    val editingBill = remember(trip.id) { mutableStateOf<TripBillPreview?>(null) }
    val viewingBill = remember(trip.id) { mutableStateOf<TripBillPreview?>(null) }
    val billOccurredAt = remember(trip.id) { mutableStateOf("") }
    val billTravelDate = remember(trip.id) { mutableStateOf("") }
    val billSubjectCode = remember(trip.id) { mutableStateOf("") }
    val billAmount = remember(trip.id) { mutableStateOf("") }
    val billPaymentMethodCode = remember(trip.id) { mutableStateOf("") }
    val billRemark = remember(trip.id) { mutableStateOf("") }
    val billSplitMode = remember(trip.id) { mutableStateOf(TravelTripBillSplitModes.Average) }
    val billParticipants = remember(trip.id) { mutableStateOf<List<TripBillParticipantDraft>>(emptyList()) }
    val pendingDeleteBill = remember(trip.id) { mutableStateOf<TripBillPreview?>(null) }
    val pendingDeleteReceipt = remember(trip.id) { mutableStateOf<TripReceiptPreview?>(null) }

    // Restarts whenever the trip id or the repository changes. The handler runs in the effect's
    // own scope, passed as this, so leaving the screen cancels it.
    LaunchedEffect(trip.id, repository) {
        TripBudgetBillingScreenTripBudgetBillingScreenClosure1x1(
            repository, availableMembers, resolvedCurrentUserId, payerUserId, payerDisplayName, trip, scope,
            budgetLines, bills, pendingDeletedReceiptIds, receipts, editingBill, isLoading, errorMessage,
            lastPaymentMethodCode,
        )(this)
    }

    // Does nothing when the picker is cancelled (a null URI) or when there is no repository.
    // Otherwise the upload runs in the screen's scope, not in the picker callback.
    val receiptPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null && repository != null) {
            scope.launch {
                TripBudgetBillingScreenTripBudgetBillingScreenUploadReceiptClosure(
                    isSaving, errorMessage, context, uri, repository, trip, repository, scope, budgetLines, bills,
                    pendingDeletedReceiptIds, receipts, availableMembers, editingBill, resolvedCurrentUserId,
                    payerUserId, payerDisplayName, isLoading, lastPaymentMethodCode,
                )(this)
            }
        }
    }

    // Display order comes from each line's sort field, not from the order the server sends.
    val budgetLinesForDisplay = budgetLines.value.sortedBy { it.sort }
    val billsForDisplay = bills.value
    // Receipts waiting for deletion are hidden right away, even while the server still lists them.
    val receiptsForDisplay = receipts.value.filterNot { it.id in pendingDeletedReceiptIds.value }
    // Spent is the plain sum of all bill amounts and does not depend on the budget lines.
    val spentAmount = billsForDisplay.sumOf { it.amount }
    val editingLine = editingBudgetLine.value
    // Counts only while the dialog is open. A new line is dirty once its subject, amount or remark
    // is non-blank. An existing line is dirty when any field differs. The amount is compared as a
    // number, so "80" and "80.0" both match 80.0. The threshold is compared as text with the
    // truncated value, so 80.5 matches "80".
    val isBudgetDraftDirty = showBudgetLineEditorDialog.value && if (editingLine == null) {
        budgetSubjectCode.value.isNotBlank() || budgetAmount.value.isNotBlank() || budgetRemark.value.isNotBlank()
    } else {
        budgetSubjectCode.value != editingLine.subjectCode ||
            budgetAmount.value.toDoubleOrNull() != editingLine.budgetAmount ||
            budgetAlertThreshold.value != editingLine.threshold.toInt().toString() ||
            budgetRemark.value != editingLine.remark
    }
    // The system back key follows the same page steps as the toolbar back button.
    val back = TripBudgetBillingScreenTripBudgetBillingScreenClosure8x1(onBack, page, editingBudgetLine, editingBill, viewingBill)
    BackHandler(onBack = back)

    TripSecondaryScaffold(
        title = when (page.value) {
            TripBudgetBillingPage.Budget -> "预算"
            TripBudgetBillingPage.TotalBudgetEditor -> "调整总预算"
            TripBudgetBillingPage.Bills -> "账单"
            TripBudgetBillingPage.BillEditor -> if (editingBill.value == null) "新增账单" else "编辑账单"
            TripBudgetBillingPage.BillDetail -> "账单详情"
            TripBudgetBillingPage.Receipts -> "凭证库"
        },
        subtitle = trip.title,
        onBack = TripBudgetBillingScreenTripBudgetBillingScreenClosure2x1(onBack, page, editingBudgetLine, editingBill, viewingBill),
        isRefreshing = isLoading.value,
        onRefresh = {
            refreshBudgetBilling(
                repository, trip, scope, budgetLines, bills, pendingDeletedReceiptIds, receipts, availableMembers,
                editingBill, resolvedCurrentUserId, payerUserId, payerDisplayName, isLoading, errorMessage,
                lastPaymentMethodCode, forceRefresh = true,
            )
        },
        bottomBar = when (page.value) {
            // The bottom bar depends on the page. The detail and receipt pages get none.
            TripBudgetBillingPage.Budget -> {
                {
                    TripBudgetBillingScreenTripBudgetBillingScreenClosure3(
                        editingBudgetLine, budgetSubjectCode, budgetAmount, budgetAlertThreshold, budgetRemark,
                        showBudgetLineEditorDialog, totalBudgetAmount, currentTotalBudget, page,
                    )()
                }
            }
            // These bars can only be built with a repository, so without one the total budget and
            // bill editor pages have no bottom bar.
            TripBudgetBillingPage.TotalBudgetEditor -> repository?.let { repo ->
                {
                    TripBudgetBillingScreenTripBudgetBillingScreenClosure4(
                        totalBudgetAmount, repo, currentTotalBudget, scope, trip, isSaving, errorMessage, page,
                    )()
                }
            }
            TripBudgetBillingPage.Bills -> {
                {
                    TripBudgetBillingScreenTripBudgetBillingScreenClosure5(
                        editingBill, billOccurredAt, billTravelDate, trip, billSubjectCode, billAmount,
                        billPaymentMethodCode, lastPaymentMethodCode, billRemark, billSplitMode, payerUserId,
                        availableMembers, payerDisplayName, billParticipants, page,
                    )()
                }
            }
            TripBudgetBillingPage.BillEditor -> repository?.let { repo ->
                {
                    TripBudgetBillingScreenTripBudgetBillingScreenClosure6(
                        repo, editingBill, payerUserId, billAmount, billTravelDate, billSubjectCode,
                        billPaymentMethodCode, billSplitMode, billParticipants, billOccurredAt, scope, trip, billRemark,
                        lastPaymentMethodCode, budgetLines, bills, receipts, pendingDeletedReceiptIds, availableMembers,
                        resolvedCurrentUserId, payerDisplayName, isSaving, errorMessage, page, isLoading,
                    )()
                }
            }
            else -> null
        },
    ) {
        // Editing is allowed only with a repository and a trip that is not archived. A null total
        // budget is passed as 0.
        TripBudgetBillingScreenTripBudgetBillingScreenClosure9(
            trip, currentTotalBudget.value ?: 0.0, spentAmount, budgetLinesForDisplay, editingBudgetLine,
            budgetSubjectCode, budgetAmount, budgetAlertThreshold, budgetRemark, showBudgetLineEditorDialog,
            budgetLineMenuAnchor, budgetLineMenuTarget, totalBudgetAmount, billsForDisplay, currentUserName.orEmpty(),
            currentUserDisplayName.orEmpty(), receiptsForDisplay, onOpenSettlement, editingBill, billOccurredAt,
            billTravelDate, billSubjectCode, billAmount, billPaymentMethodCode, lastPaymentMethodCode, billRemark,
            billSplitMode, payerUserId, availableMembers, payerDisplayName, billParticipants, viewingBill,
            pendingDeleteBill, repository != null && !trip.isArchived, repository, receiptPickerLauncher,
            pendingDeleteReceipt, isBudgetDraftDirty, pendingBudgetDraftAction, budgetLines, recentlySavedBudgetLineId,
            scope, bills, receipts, pendingDeletedReceiptIds, resolvedCurrentUserId, errorMessage, page, isSaving,
            isLoading, pendingDeleteBudgetLine,
        )(this)
    }
}

/** Reloads budget lines, bills, receipts and members; without a repository there is nothing to load. */
internal fun refreshBudgetBilling(
    tripRepository: TripRepository?,
    trip: TripSummary,
    scope: CoroutineScope,
    budgetLines: MutableState<List<TripBudgetLinePreview>>,
    bills: MutableState<List<TripBillPreview>>,
    pendingDeletedReceiptIds: MutableState<Set<String>>,
    receipts: MutableState<List<TripReceiptPreview>>,
    availableMembers: MutableState<List<TravelTripMemberItem>>,
    editingBill: MutableState<TripBillPreview?>,
    resolvedCurrentUserId: MutableState<String?>,
    payerUserId: MutableState<String?>,
    payerDisplayName: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    lastPaymentMethodCode: MutableState<String>,
    forceRefresh: Boolean = false,
) {
    // Without a repository there is nothing to load, and no loading flag or error is set.
    val repository = tripRepository ?: return
    scope.launch {
        TripBudgetBillingScreenTripBudgetBillingScreenRefreshBudgetBillingClosure6(
            isLoading, errorMessage, repository, trip, forceRefresh, resolvedCurrentUserId, budgetLines, bills,
            pendingDeletedReceiptIds, receipts, availableMembers, editingBill, payerUserId, payerDisplayName,
            lastPaymentMethodCode,
        )(this)
    }
}

/** Back goes one page up inside the flow; from the budget or the bill list it leaves the flow. */
internal fun navigateBack(
    onBack: () -> Unit,
    page: MutableState<TripBudgetBillingPage>,
    editingBudgetLine: MutableState<TripBudgetLinePreview?>,
    editingBill: MutableState<TripBillPreview?>,
    viewingBill: MutableState<TripBillPreview?>,
) {
    when (page.value) {
        // Leaving the flow also clears any budget line being edited, so the dialog does not come
        // back on return.
        TripBudgetBillingPage.Budget, TripBudgetBillingPage.Bills -> {
            editingBudgetLine.value = null
            onBack()
        }
        // The total budget editor returns to the budget page, and the text typed is left in
        // totalBudgetAmount.
        TripBudgetBillingPage.TotalBudgetEditor -> page.value = TripBudgetBillingPage.Budget
        TripBudgetBillingPage.BillEditor -> {
            // Clearing editingBill closes the edit. The draft fields keep their values until the
            // next open fills them.
            editingBill.value = null
            page.value = TripBudgetBillingPage.Bills
        }
        TripBudgetBillingPage.BillDetail -> {
            // Clearing viewingBill ends the detail view before returning to the list.
            viewingBill.value = null
            page.value = TripBudgetBillingPage.Bills
        }
        // While a bill is being edited, back from the receipt library returns to the editor. When
        // editingBill is null, as it is for a new bill, back goes to the bill list.
        TripBudgetBillingPage.Receipts -> page.value = if (editingBill.value != null) {
            TripBudgetBillingPage.BillEditor
        } else {
            TripBudgetBillingPage.Bills
        }
    }
}

/** Fills the budget line editor from [line], or empties it for a new line, and shows the dialog. */
internal fun openBudgetLineEditor(
    editingBudgetLine: MutableState<TripBudgetLinePreview?>,
    budgetSubjectCode: MutableState<String>,
    budgetAmount: MutableState<String>,
    budgetAlertThreshold: MutableState<String>,
    budgetRemark: MutableState<String>,
    showBudgetLineEditorDialog: MutableState<Boolean>,
    line: TripBudgetLinePreview?,
) {
    // Passing null opens an empty editor for a new line. A non-null line both fills the fields and
    // marks the dialog as editing it.
    editingBudgetLine.value = line
    budgetSubjectCode.value = line?.subjectCode.orEmpty()
    budgetAmount.value = line?.budgetAmount?.let(::formatTripMoneyNumber).orEmpty()
    // The threshold is cut to a whole number, so 80.9 shows as "80".
    budgetAlertThreshold.value = line?.threshold?.toInt()?.toString().orEmpty()
    budgetRemark.value = line?.remark.orEmpty()
    showBudgetLineEditorDialog.value = true
}

internal fun closeBudgetLineEditor(
    showBudgetLineEditorDialog: MutableState<Boolean>,
    editingBudgetLine: MutableState<TripBudgetLinePreview?>,
) {
    // Clearing editingBudgetLine as well makes the next open start from whatever line it is given.
    showBudgetLineEditorDialog.value = false
    editingBudgetLine.value = null
}

internal fun openTotalBudgetEditor(
    currentTotalBudget: MutableState<Double?>,
    totalBudgetAmount: MutableState<String>,
    page: MutableState<TripBudgetBillingPage>,
) {
    // A null total gives an empty field, which saveTotalBudget reads as clearing the total.
    totalBudgetAmount.value = currentTotalBudget.value?.let(::formatTripMoneyNumber).orEmpty()
    page.value = TripBudgetBillingPage.TotalBudgetEditor
}

/** A blank amount clears the total budget; anything else must be a number. */
internal fun saveTotalBudget(
    tripRepository: TripRepository,
    scope: CoroutineScope,
    trip: TripSummary,
    totalBudgetAmount: MutableState<String>,
    currentTotalBudget: MutableState<Double?>,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    page: MutableState<TripBudgetBillingPage>,
) {
    // Blank text gives null, which clears the total. Text that is not a number, such as "abc",
    // sets the error and stops. Negative numbers are not rejected here.
    val text = totalBudgetAmount.value.trim()
    val nextTotalBudget = if (text.isBlank()) null else text.toDoubleOrNull()
    if (text.isNotBlank() && nextTotalBudget == null) {
        errorMessage.value = "请输入正确的预算金额"
        return
    }
    scope.launch {
        TripBudgetBillingScreenTripBudgetBillingScreenSaveTotalBudgetClosure(
            isSaving, errorMessage, tripRepository, trip, nextTotalBudget, currentTotalBudget, page,
        )(this)
    }
}

/** Runs [action] at once, or, while the budget line draft has unsaved changes, asks first. */
internal fun switchBudgetDraft(
    isDirty: Boolean,
    isSaving: MutableState<Boolean>,
    pendingAction: MutableState<(() -> Unit)?>,
    action: () -> Unit,
) {
    // While a save is running, the action is dropped, not deferred.
    if (isSaving.value) return
    // A dirty draft only stores the action, and the page body decides whether to run it.
    if (isDirty) pendingAction.value = action else action()
}

internal fun saveBudgetLine(
    budgetLinesForDisplay: List<TripBudgetLinePreview>,
    tripRepository: TripRepository?,
    scope: CoroutineScope,
    budgetSubjectCode: MutableState<String>,
    errorMessage: MutableState<String?>,
    editingBudgetLine: MutableState<TripBudgetLinePreview?>,
    budgetAmount: MutableState<String>,
    budgetAlertThreshold: MutableState<String>,
    budgetRemark: MutableState<String>,
    budgetLines: MutableState<List<TripBudgetLinePreview>>,
    recentlySavedBudgetLineId: MutableState<String?>,
    showBudgetLineEditorDialog: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    trip: TripSummary,
    bills: MutableState<List<TripBillPreview>>,
    pendingDeletedReceiptIds: MutableState<Set<String>>,
    receipts: MutableState<List<TripReceiptPreview>>,
    availableMembers: MutableState<List<TravelTripMemberItem>>,
    editingBill: MutableState<TripBillPreview?>,
    resolvedCurrentUserId: MutableState<String?>,
    payerUserId: MutableState<String?>,
    payerDisplayName: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    lastPaymentMethodCode: MutableState<String>,
) {
    // This check comes before any field check, so without a repository only the sign-in error is
    // shown.
    if (tripRepository == null) {
        errorMessage.value = "请先登录后再编辑预算"
        return
    }
    val subjectCode = budgetSubjectCode.value.trim()
    if (subjectCode.isBlank()) {
        errorMessage.value = "请选择预算分类"
        return
    }
    // The amount must be above zero, so "0", "-5" and "abc" all give the same error.
    val parsedAmount = budgetAmount.value.trim().toDoubleOrNull()?.takeIf { it > 0.0 }
    if (parsedAmount == null) {
        errorMessage.value = "请输入正确的预算金额"
        return
    }
    val editingLine = editingBudgetLine.value
    // An edited line keeps its sort. A new line goes after the largest sort: sorts 1, 2 and 5 give
    // 6, and an empty list gives 1.
    val sort = editingLine?.sort ?: ((budgetLinesForDisplay.maxOfOrNull { it.sort } ?: 0) + 1)
    scope.launch {
        TripBudgetBillingScreenTripBudgetBillingScreenSaveBudgetLineClosure3(
            isSaving, errorMessage, editingLine, tripRepository, trip, subjectCode, parsedAmount,
            budgetAlertThreshold.value.trim().toDoubleOrNull() ?: 0.0, sort, budgetRemark.value.trim(),
            budgetLinesForDisplay, recentlySavedBudgetLineId, showBudgetLineEditorDialog, editingBudgetLine, scope,
            budgetLines, bills, pendingDeletedReceiptIds, receipts, availableMembers, editingBill,
            resolvedCurrentUserId, payerUserId, payerDisplayName, isLoading, lastPaymentMethodCode,
        )(this)
    }
}

internal fun deleteBudgetLine(
    tripRepository: TripRepository?,
    scope: CoroutineScope,
    budgetLines: MutableState<List<TripBudgetLinePreview>>,
    errorMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    trip: TripSummary,
    bills: MutableState<List<TripBillPreview>>,
    pendingDeletedReceiptIds: MutableState<Set<String>>,
    receipts: MutableState<List<TripReceiptPreview>>,
    availableMembers: MutableState<List<TravelTripMemberItem>>,
    editingBill: MutableState<TripBillPreview?>,
    resolvedCurrentUserId: MutableState<String?>,
    payerUserId: MutableState<String?>,
    payerDisplayName: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    lastPaymentMethodCode: MutableState<String>,
    line: TripBudgetLinePreview,
) {
    val repository = tripRepository ?: return
    scope.launch {
        TripBudgetBillingScreenTripBudgetBillingScreenDeleteBudgetLineClosure(
            isSaving, errorMessage, repository, trip, line, repository, scope, budgetLines, bills,
            pendingDeletedReceiptIds, receipts, availableMembers, editingBill, resolvedCurrentUserId, payerUserId,
            payerDisplayName, isLoading, lastPaymentMethodCode,
        )(this)
    }
}

/** Moves [line] one place up ([offset] -1) or down (+1) and saves the new order. */
internal fun moveBudgetLine(
    tripRepository: TripRepository?,
    scope: CoroutineScope,
    budgetLinesForDisplay: List<TripBudgetLinePreview>,
    budgetLines: MutableState<List<TripBudgetLinePreview>>,
    editingBudgetLine: MutableState<TripBudgetLinePreview?>,
    errorMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    trip: TripSummary,
    bills: MutableState<List<TripBillPreview>>,
    pendingDeletedReceiptIds: MutableState<Set<String>>,
    receipts: MutableState<List<TripReceiptPreview>>,
    availableMembers: MutableState<List<TravelTripMemberItem>>,
    editingBill: MutableState<TripBillPreview?>,
    resolvedCurrentUserId: MutableState<String?>,
    payerUserId: MutableState<String?>,
    payerDisplayName: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    lastPaymentMethodCode: MutableState<String>,
    line: TripBudgetLinePreview,
    offset: Int,
) {
    // Without a repository the move is ignored and the order is not changed locally.
    val repository = tripRepository ?: return
    val from = budgetLinesForDisplay.indexOfFirst { it.id == line.id }
    val to = from + offset
    // An unknown line, or a move past either end, returns silently.
    if (from < 0 || to !in budgetLinesForDisplay.indices) return
    // Example: lines A, B and C with sorts 1, 2 and 7, and C moved with offset -1. From is 2 and
    // to is 1, the list becomes A, C, B, and the sorts are rewritten as 1, 2, 3. Every line gets a
    // new sort, not only the two that swapped.
    val reordered = budgetLinesForDisplay.toMutableList().apply { add(to, removeAt(from)) }
        .mapIndexed { index, item -> item.copy(sort = index + 1) }
    scope.launch {
        TripBudgetBillingScreenTripBudgetBillingScreenMoveBudgetLineClosure2(
            isSaving, errorMessage, reordered, repository, trip, line, budgetLines, editingBudgetLine, scope, bills,
            pendingDeletedReceiptIds, receipts, availableMembers, editingBill, resolvedCurrentUserId, payerUserId,
            payerDisplayName, isLoading, lastPaymentMethodCode,
        )(this)
    }
}
