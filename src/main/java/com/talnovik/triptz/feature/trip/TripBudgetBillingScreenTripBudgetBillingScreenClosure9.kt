/*
 * Renders the body of a trip's budget-and-billing screen as a column section. It shows an error
 * line, then one of six pages picked by `page`, then any dialogs or menus whose state holder is
 * set. The class gets the screen's shared MutableState holders and plain values at construction.
 * Page callbacks write to those holders, so a later recomposition switches the page or opens a
 * dialog. Save, delete and move work goes to outside helpers such as saveBudgetLine, deleteBill
 * and moveBudgetLine, each with the coroutine scope and the state it needs.
 */
package com.talnovik.triptz.feature.trip

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope

/**
 * A composable function object over ColumnScope. Plain constructor values such as totalBudget, the
 * *ForDisplay lists, isBudgetDraftDirty and currentUserName are fixed when the object is built.
 * The MutableState fields are read again on each recomposition and written by the callbacks below.
 * Because of this, a change to a plain value only shows after the caller builds a new instance.
 */
internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure9(
    private val trip: TripSummary,
    private val totalBudget: Double,
    private val spentAmount: Double,
    private val budgetLinesForDisplay: List<TripBudgetLinePreview>,
    private val editingBudgetLine: MutableState<TripBudgetLinePreview?>,
    private val budgetSubjectCode: MutableState<String>,
    private val budgetAmount: MutableState<String>,
    private val budgetAlertThreshold: MutableState<String>,
    private val budgetRemark: MutableState<String>,
    private val showBudgetLineEditorDialog: MutableState<Boolean>,
    private val budgetLineMenuAnchor: MutableState<TripContextMenuAnchor?>,
    private val budgetLineMenuTarget: MutableState<TripBudgetLinePreview?>,
    private val totalBudgetAmount: MutableState<String>,
    private val billsForDisplay: List<TripBillPreview>,
    private val currentUserName: String,
    private val currentDisplayName: String,
    private val receiptsForDisplay: List<TripReceiptPreview>,
    private val onOpenSettlement: () -> Unit,
    private val editingBill: MutableState<TripBillPreview?>,
    private val billOccurredAt: MutableState<String>,
    private val billTravelDate: MutableState<String>,
    private val billSubjectCode: MutableState<String>,
    private val billAmount: MutableState<String>,
    private val billPaymentMethodCode: MutableState<String>,
    private val lastPaymentMethodCode: MutableState<String>,
    private val billRemark: MutableState<String>,
    private val billSplitMode: MutableState<Int>,
    private val payerUserId: MutableState<String?>,
    private val availableMembers: MutableState<List<TravelTripMemberItem>>,
    private val payerDisplayName: MutableState<String?>,
    private val billParticipants: MutableState<List<TripBillParticipantDraft>>,
    private val viewingBill: MutableState<TripBillPreview?>,
    private val pendingDeleteBill: MutableState<TripBillPreview?>,
    private val canWriteReceipts: Boolean,
    private val tripRepository: TripRepository?,
    private val receiptPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val pendingDeleteReceipt: MutableState<TripReceiptPreview?>,
    private val isBudgetDraftDirty: Boolean,
    private val pendingBudgetDraftAction: MutableState<(() -> Unit)?>,
    private val budgetLines: MutableState<List<TripBudgetLinePreview>>,
    private val recentlySavedBudgetLineId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val bills: MutableState<List<TripBillPreview>>,
    private val receipts: MutableState<List<TripReceiptPreview>>,
    private val pendingDeletedReceiptIds: MutableState<Set<String>>,
    private val resolvedCurrentUserId: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val page: MutableState<TripBudgetBillingPage>,
    private val isSaving: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val pendingDeleteBudgetLine: MutableState<TripBudgetLinePreview?>,
) : @Composable (ColumnScope) -> Unit {
    // Order of output: the error text first, then the page for page.value, then overlays in a
    // fixed sequence. That sequence is the budget line dialog, the bill, receipt and budget line
    // delete confirmations, the budget line context menu, and the discard-draft confirmation. Each
    // overlay is keyed on its own holder, so more than one can be composed in the same pass.
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The error line appears only when errorMessage has non-blank text. A null, empty or
        // whitespace-only message draws nothing.
        if (!errorMessage.value.isNullOrBlank()) {
            // Drawn bold in the small label style with the TriptzColors.Like colour, and always
            // above whichever page is showing.
            Text(
                text = errorMessage.value ?: "\u9884\u7b97\u8d26\u5355\u540c\u6b65\u5931\u8d25",
                color = TriptzColors.Like,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Exactly one branch runs per recomposition. Any callback that assigns page.value, such as
        // the receipts buttons, moves the screen to another branch on the next pass.
        when (page.value) {
            TripBudgetBillingPage.Budget -> {
                // Two callbacks are passed after the display data and the id of the last saved
                // line. The first opens the line editor for a new entry. The second records where
                // and on which line a context menu was asked for.
                TripBudgetContent(
                    trip,
                    totalBudget,
                    spentAmount,
                    budgetLinesForDisplay,
                    recentlySavedBudgetLineId.value,
                    {
                        // Passing null as the last argument starts the editor without an existing
                        // line. The dialog below then gets editingBudgetLine.value?.id, which is
                        // null for a new line.
                        openBudgetLineEditor(
                            editingBudgetLine,
                            budgetSubjectCode,
                            budgetAmount,
                            budgetAlertThreshold,
                            budgetRemark,
                            showBudgetLineEditorDialog,
                            null,
                        )
                    },
                    { line: TripBudgetLinePreview, anchor: TripContextMenuAnchor ->
                        budgetLineMenuAnchor.value = anchor
                        // Setting the target is what makes the context menu near the end of invoke
                        // appear. The anchor set just before it is read there as the menu's
                        // position.
                        budgetLineMenuTarget.value = line
                    },
                )
            }

            // Edits only the total budget text. Nothing is saved from this branch itself.
            TripBudgetBillingPage.TotalBudgetEditor -> {
                // Each keystroke is stored as the result of sanitizeMoneyInput, never as the raw
                // typed text. The field always shows the text that came back from sanitizing.
                TripTotalBudgetEditorContent(
                    totalBudgetAmount.value,
                    { amount: String ->
                        totalBudgetAmount.value = sanitizeMoneyInput(amount)
                    },
                )
            }

            // The list gets the resolved current user id as it is now, plus both name strings and
            // only the count of display receipts. The receipts button switches straight to the
            // Receipts page.
            TripBudgetBillingPage.Bills -> {
                // The two callable objects built here share the same bill draft holders and page,
                // so either one can fill the draft and change the page. The last two lambdas
                // handle a chosen bill: one calls updateBill and one asks to delete.
                TripBillListContent(
                    billsForDisplay,
                    resolvedCurrentUserId.value,
                    currentUserName,
                    currentDisplayName,
                    receiptsForDisplay.size,
                    onOpenSettlement,
                    {
                        // Only the page changes here. The receipts list already comes from
                        // receiptsForDisplay, so no loading is started.
                        page.value = TripBudgetBillingPage.Receipts
                    },
                    TripBudgetBillingScreenTripBudgetBillingScreenClosure9x5x1(
                        trip,
                        editingBill,
                        billOccurredAt,
                        billTravelDate,
                        billSubjectCode,
                        billAmount,
                        lastPaymentMethodCode,
                        billPaymentMethodCode,
                        billRemark,
                        billSplitMode,
                        availableMembers,
                        payerUserId,
                        payerDisplayName,
                        billParticipants,
                        page,
                    ),
                    TripBudgetBillingScreenTripBudgetBillingScreenClosure9x6x1(
                        editingBill,
                        viewingBill,
                        billOccurredAt,
                        billTravelDate,
                        billSubjectCode,
                        billAmount,
                        billPaymentMethodCode,
                        billRemark,
                        billSplitMode,
                        payerUserId,
                        payerDisplayName,
                        availableMembers,
                        billParticipants,
                        page,
                    ),
                    { bill: TripBillPreview ->
                        if (!isSaving.value) {
                            // Ignored while isSaving is true. Otherwise updateBill receives the
                            // viewing and editing holders, every bill draft field and page, with
                            // the chosen bill passed last.
                            updateBill(
                                viewingBill,
                                editingBill,
                                billOccurredAt,
                                billTravelDate,
                                billSubjectCode,
                                billAmount,
                                billPaymentMethodCode,
                                billRemark,
                                billSplitMode,
                                payerUserId,
                                payerDisplayName,
                                availableMembers,
                                billParticipants,
                                page,
                                bill,
                            )
                        }
                    },
                    { bill: TripBillPreview ->
                        if (!isSaving.value) {
                            // Only records the bill. The confirmation dialog further down is what
                            // actually calls deleteBill, and only after the user confirms.
                            pendingDeleteBill.value = bill
                        }
                    },
                )
            }

            // The editable bill form. Each field pairs the current value with a setter that writes
            // back into its MutableState. The final false marks the form as editable.
            TripBudgetBillingPage.BillEditor -> {
                TripBillEditorContent(
                    trip,
                    receiptsForDisplay,
                    availableMembers.value,
                    payerUserId.value,
                    { selectedUserId: String ->
                        payerUserId.value = selectedUserId
                        // The payer name is looked up by id in availableMembers. With members
                        // [{userId "a", displayName "Ann"}], choosing "a" stores "Ann". Choosing
                        // an id that is not listed stores null, and the payer label then falls
                        // back to editingBill.value?.payer.
                        payerDisplayName.value = availableMembers.value
                            .firstOrNull { it.userId == selectedUserId }
                            ?.displayName
                    },
                    payerDisplayName.value ?: editingBill.value?.payer,
                    billOccurredAt.value,
                    { billOccurredAt.value = it },
                    billTravelDate.value,
                    { billTravelDate.value = it },
                    billSubjectCode.value,
                    { billSubjectCode.value = it },
                    billAmount.value,
                    { billAmount.value = sanitizeMoneyInput(it) },
                    billPaymentMethodCode.value,
                    { billPaymentMethodCode.value = it },
                    billRemark.value,
                    { billRemark.value = it },
                    billSplitMode.value,
                    { mode: Int ->
                        billSplitMode.value = mode
                        // Ratio (2) and headcount (3) modes need a value per participant; blanks become "1".
                        billParticipants.value = billParticipants.value.map { participant ->
                            participant.copy(
                                ratio = if (mode == 2 && participant.ratio.isBlank()) "1" else participant.ratio,
                                headcount = if (mode == 3 && participant.headcount.isBlank()) "1" else participant.headcount,
                            )
                        }
                    },
                    billParticipants.value,
                    { participants: List<TripBillParticipantDraft> ->
                        billParticipants.value = participants
                    },
                    {
                        // The receipts button inside the editor changes page without touching any
                        // draft field, so the bill draft holders keep their values while the
                        // Receipts page is shown.
                        page.value = TripBudgetBillingPage.Receipts
                    },
                    false,
                )
            }

            // The detail page reuses the editor in read-only mode: all change callbacks are no-ops
            // and the last flag is true. The payer shown comes from viewingBill, while the editor
            // shows the chosen payer first and falls back to editingBill.
            TripBudgetBillingPage.BillDetail -> {
                // Gets the same draft holders as the editable form, so the details show whatever
                // the draft holders held when the page was opened. Only the payer label is read
                // from viewingBill first.
                TripBillEditorContent(
                    trip,
                    receiptsForDisplay,
                    availableMembers.value,
                    payerUserId.value,
                    { },
                    viewingBill.value?.payer ?: payerDisplayName.value,
                    billOccurredAt.value,
                    { },
                    billTravelDate.value,
                    { },
                    billSubjectCode.value,
                    { },
                    billAmount.value,
                    { },
                    billPaymentMethodCode.value,
                    { },
                    billRemark.value,
                    { },
                    billSplitMode.value,
                    { },
                    billParticipants.value,
                    { },
                    { },
                    true,
                )
            }

            // Lists receipts for picking and deleting. Both the upload and delete actions are
            // turned off while isSaving is true.
            TripBudgetBillingPage.Receipts -> {
                TripReceiptPickerContent(
                    receiptsForDisplay,
                    isSaving.value,
                    canWriteReceipts,
                    {
                        // The repository check comes before the saving check. Without a
                        // repository, the user gets an error message instead of a picker, even
                        // while a save is running.
                        if (tripRepository == null) {
                            // Puts a fixed message in errorMessage. The error line at the top of
                            // invoke then shows it on the next recomposition.
                            errorMessage.value = "\u8bf7\u5148\u767b\u5f55\u540e\u518d\u4e0a\u4f20\u51ed\u8bc1"
                        } else if (!isSaving.value) {
                            // The MIME filter allows any image type and PDF. The picked Uri, or
                            // null if the user cancels, goes back to whoever created
                            // receiptPickerLauncher, not to this class.
                            receiptPickerLauncher.launch(arrayOf("image/*", "application/pdf"))
                        }
                    },
                    { receipt: TripReceiptPreview ->
                        if (!isSaving.value) {
                            // Like bill deletion, this only marks the receipt. The confirmation
                            // dialog below performs the delete.
                            pendingDeleteReceipt.value = receipt
                        }
                    },
                )
            }
        }
        // Shown while showBudgetLineEditorDialog is true, for both new and existing lines. The
        // budget line editor helpers decide which one by filling editingBudgetLine before this
        // flag is read.
        if (showBudgetLineEditorDialog.value) {
            // The dialog receives all display lines and the id being edited. The threshold setter
            // keeps digits only, so typing "8a0%" stores "80". An input with no digits becomes an
            // empty string.
            TripBudgetLineEditorDialog(
                budgetLinesForDisplay,
                editingBudgetLine.value?.id,
                budgetSubjectCode.value,
                { budgetSubjectCode.value = it },
                budgetAmount.value,
                { budgetAmount.value = sanitizeMoneyInput(it) },
                budgetAlertThreshold.value,
                { threshold: String ->
                    budgetAlertThreshold.value = threshold.filter { it.isDigit() }
                },
                budgetRemark.value,
                { budgetRemark.value = it },
                {
                    // Dismissal is ignored during a save, so the dialog cannot be closed while
                    // saveBudgetLine is still working with its draft values.
                    if (!isSaving.value) {
                        // switchBudgetDraft receives the dirty flag and the
                        // pendingBudgetDraftAction holder along with the close action. Whenever
                        // that holder is set, the discard confirmation at the end of invoke is
                        // shown.
                        switchBudgetDraft(
                            isBudgetDraftDirty,
                            isSaving,
                            pendingBudgetDraftAction,
                            TripBudgetBillingScreenTripBudgetBillingScreenClosure9x35x1x1(
                                showBudgetLineEditorDialog,
                                editingBudgetLine,
                            ),
                        )
                    }
                },
                {
                    // A second tap while isSaving is true is dropped here, which keeps two saves
                    // of the same draft from overlapping.
                    if (!isSaving.value) {
                        // saveBudgetLine gets the draft fields, the display lines, the repository
                        // and scope, and every list and member holder of the screen. This means
                        // anything it writes lands in the same state this class renders from.
                        saveBudgetLine(
                            budgetLinesForDisplay,
                            tripRepository,
                            scope,
                            budgetSubjectCode,
                            errorMessage,
                            editingBudgetLine,
                            budgetAmount,
                            budgetAlertThreshold,
                            budgetRemark,
                            budgetLines,
                            recentlySavedBudgetLineId,
                            showBudgetLineEditorDialog,
                            isSaving,
                            trip,
                            bills,
                            pendingDeletedReceiptIds,
                            receipts,
                            availableMembers,
                            editingBill,
                            resolvedCurrentUserId,
                            payerUserId,
                            payerDisplayName,
                            isLoading,
                            lastPaymentMethodCode,
                        )
                    }
                },
                isSaving.value,
            )
        }
        // The bill is captured by let, so it is still available to deleteBill after
        // pendingDeleteBill is cleared. Clearing the holder first closes the dialog at once,
        // whatever the delete turns out to do.
        pendingDeleteBill.value?.let { bill ->
            TripConfirmDialog(
                "\u5220\u9664\u8d26\u5355",
                "\u786e\u5b9a\u5220\u9664\u300c${bill.subject}\u300d\u8d26\u5355\u5417\uff1f\u5220\u9664\u540e\u65e0\u6cd5\u6062\u590d\u3002",
                detail = "\u5220\u9664\u540e\u8d26\u5355\u8bb0\u5f55\u548c\u5173\u8054\u91d1\u989d\u6c47\u603b\u4f1a\u540c\u6b65\u66f4\u65b0\uff0c\u5df2\u5220\u9664\u5185\u5bb9\u65e0\u6cd5\u627e\u56de\u3002",
                confirmLabel = "\u5220\u9664",
                destructive = true,
                testTag = "trip-bill-delete-dialog",
                onConfirm = {
                    pendingDeleteBill.value = null
                    deleteBill(
                        tripRepository,
                        scope,
                        bills,
                        errorMessage,
                        isSaving,
                        trip,
                        budgetLines,
                        pendingDeletedReceiptIds,
                        receipts,
                        availableMembers,
                        editingBill,
                        resolvedCurrentUserId,
                        payerUserId,
                        payerDisplayName,
                        isLoading,
                        lastPaymentMethodCode,
                        bill,
                    )
                },
                onDismiss = {
                    pendingDeleteBill.value = null
                },
            )
        }
        // The same confirm pattern for receipts. deleteReceipt also gets receiptsForDisplay and
        // pendingDeletedReceiptIds, along with the receipts, bills and budget line holders.
        pendingDeleteReceipt.value?.let { receipt ->
            TripConfirmDialog(
                "\u5220\u9664\u51ed\u8bc1",
                "\u786e\u5b9a\u5220\u9664\u300c${receipt.fileName}\u300d\u5417\uff1f",
                detail = "\u51ed\u8bc1\u5c06\u79fb\u5165\u56de\u6536\u7ad9\uff1b\u5df2\u88ab\u8d26\u5355\u5f15\u7528\u65f6\uff0c\u8bf7\u5148\u4ece\u8d26\u5355\u4e2d\u79fb\u9664\u3002",
                confirmLabel = "\u5220\u9664",
                destructive = true,
                testTag = "trip-receipt-delete-dialog",
                onConfirm = {
                    pendingDeleteReceipt.value = null
                    deleteReceipt(
                        tripRepository,
                        scope,
                        errorMessage,
                        isSaving,
                        trip,
                        receiptsForDisplay,
                        pendingDeletedReceiptIds,
                        receipts,
                        budgetLines,
                        bills,
                        availableMembers,
                        editingBill,
                        resolvedCurrentUserId,
                        payerUserId,
                        payerDisplayName,
                        isLoading,
                        lastPaymentMethodCode,
                        receipt,
                    )
                },
                onDismiss = {
                    pendingDeleteReceipt.value = null
                },
            )
        }
        // The same confirm pattern for budget lines, with the line captured by let before its
        // holder is cleared.
        pendingDeleteBudgetLine.value?.let { budgetLine ->
            TripConfirmDialog(
                "\u5220\u9664\u9884\u7b97\u5206\u7c7b",
                "\u786e\u5b9a\u5220\u9664\u300c${budgetLine.subject}\u300d\u9884\u7b97\u5206\u7c7b\u5417\uff1f",
                detail = "\u5220\u9664\u540e\u8be5\u5206\u7c7b\u9884\u7b97\u4f1a\u79fb\u9664\uff0c\u8d26\u5355\u4ecd\u4f1a\u4fdd\u7559\u539f\u59cb\u5206\u7c7b\u4fe1\u606f\u3002",
                confirmLabel = "\u5220\u9664",
                destructive = true,
                testTag = "trip-budget-delete-dialog",
                onConfirm = {
                    pendingDeleteBudgetLine.value = null
                    // Reset the editor if it still holds the line being deleted.
                    if (editingBudgetLine.value?.id == budgetLine.id) {
                        // Only runs when the deleted line is the one loaded in the editor. Passing
                        // null swaps the editor to a new-line draft, so a later save does not
                        // point at the removed id.
                        openBudgetLineEditor(
                            editingBudgetLine,
                            budgetSubjectCode,
                            budgetAmount,
                            budgetAlertThreshold,
                            budgetRemark,
                            showBudgetLineEditorDialog,
                            null,
                        )
                    }
                    deleteBudgetLine(
                        tripRepository,
                        scope,
                        budgetLines,
                        errorMessage,
                        isSaving,
                        trip,
                        bills,
                        pendingDeletedReceiptIds,
                        receipts,
                        availableMembers,
                        editingBill,
                        resolvedCurrentUserId,
                        payerUserId,
                        payerDisplayName,
                        isLoading,
                        lastPaymentMethodCode,
                        budgetLine,
                    )
                },
                onDismiss = {
                    pendingDeleteBudgetLine.value = null
                },
            )
        }
        // The menu exists only while budgetLineMenuTarget is set. Every action clears it first, so
        // the menu closes even when the action itself is then skipped because isSaving is true.
        budgetLineMenuTarget.value?.let { target ->
            TripContextMenu(
                true,
                {
                    // Dismissing the menu only clears the target. The stored anchor stays in place
                    // until the next menu request replaces it.
                    budgetLineMenuTarget.value = null
                },
                listOf(
                    TripContextMenuAction("\u7f16\u8f91", "trip-budget-menu-edit-${target.id}") {
                        budgetLineMenuTarget.value = null
                        // Editing another line goes through the same draft guard as closing the
                        // dialog. With unsaved changes, the editor opens only after the user
                        // confirms in the discard dialog.
                        switchBudgetDraft(isBudgetDraftDirty, isSaving, pendingBudgetDraftAction) {
                            openBudgetLineEditor(
                                editingBudgetLine,
                                budgetSubjectCode,
                                budgetAmount,
                                budgetAlertThreshold,
                                budgetRemark,
                                showBudgetLineEditorDialog,
                                target,
                            )
                        }
                    },
                    TripContextMenuAction("\u5220\u9664", "trip-budget-menu-delete-${target.id}", true) {
                        budgetLineMenuTarget.value = null
                        if (!isSaving.value) {
                            // During a save the menu still closes, but no delete confirmation is
                            // queued, so the tap does nothing.
                            pendingDeleteBudgetLine.value = target
                        }
                    },
                    TripContextMenuAction("\u4e0a\u79fb", "trip-budget-menu-up-${target.id}") {
                        // Reordering saves the new sort of every line, then reloads.
                        budgetLineMenuTarget.value = null
                        if (!isSaving.value) {
                            // The last argument is the step: -1 moves the line one place toward
                            // the start. moveBudgetLine gets both the display lines and the
                            // budgetLines holder, plus editingBudgetLine.
                            moveBudgetLine(
                                tripRepository, scope, budgetLinesForDisplay, budgetLines, editingBudgetLine,
                                errorMessage, isSaving, trip, bills, pendingDeletedReceiptIds, receipts,
                                availableMembers, editingBill, resolvedCurrentUserId, payerUserId,
                                payerDisplayName, isLoading, lastPaymentMethodCode, target, -1,
                            )
                        }
                    },
                    TripContextMenuAction("\u4e0b\u79fb", "trip-budget-menu-down-${target.id}") {
                        // Reordering saves the new sort of every line, then reloads.
                        budgetLineMenuTarget.value = null
                        if (!isSaving.value) {
                            // Same call with step 1, moving the line one place toward the end.
                            moveBudgetLine(
                                tripRepository, scope, budgetLinesForDisplay, budgetLines, editingBudgetLine,
                                errorMessage, isSaving, trip, bills, pendingDeletedReceiptIds, receipts,
                                availableMembers, editingBill, resolvedCurrentUserId, payerUserId,
                                payerDisplayName, isLoading, lastPaymentMethodCode, target, 1,
                            )
                        }
                    },
                ),
                anchor = budgetLineMenuAnchor.value,
            )
        }
        // The deferred action is captured by let before the holder is cleared, so it can still run
        // afterward. Dismissing drops the action and keeps the current budget line draft
        // unchanged.
        pendingBudgetDraftAction.value?.let { action: () -> Unit ->
            TripConfirmDialog(
                "\u653e\u5f03\u5f53\u524d\u4fee\u6539",
                "\u5f53\u524d\u9884\u7b97\u5206\u7c7b\u8fd8\u6ca1\u6709\u4fdd\u5b58\uff0c\u786e\u8ba4\u5207\u6362\u5417\uff1f",
                detail = "\u7ee7\u7eed\u5207\u6362\u4f1a\u4e22\u5931\u5f53\u524d\u8f93\u5165\u7684\u5206\u7c7b\u3001\u91d1\u989d\u3001\u63d0\u9192\u9608\u503c\u548c\u5907\u6ce8\u3002",
                confirmLabel = "\u653e\u5f03\u5e76\u5207\u6362",
                testTag = "trip-budget-draft-discard-dialog",
                onConfirm = {
                    pendingBudgetDraftAction.value = null
                    action()
                },
                onDismiss = {
                    pendingBudgetDraftAction.value = null
                },
            )
        }
    }
}
