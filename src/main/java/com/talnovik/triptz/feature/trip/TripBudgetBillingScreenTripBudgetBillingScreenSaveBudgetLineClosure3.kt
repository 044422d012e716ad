/*
 * Saves one trip budget line, either creating it or updating the line being edited, then closes
 * the editor and reloads the budget and billing data. The validated form values and the line under
 * edit are fixed when the closure is built, and the screen's MutableState objects carry results
 * back. After a successful save it records an id in recentlySavedBudgetLineId, closes the editor
 * dialog and calls refreshBudgetBilling with forceRefresh. A failure only sets errorMessage.
 * isSaving is raised at the start and lowered at the end on either path.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/**
 * The line under edit is captured as a plain value here rather than read from editingBudgetLine,
 * so the choice between create and update is fixed when the instance is made.
 */
internal class TripBudgetBillingScreenTripBudgetBillingScreenSaveBudgetLineClosure3(
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val currentEditingLine: TripBudgetLinePreview?,
    private val tripRepository: TripRepository,
    private val trip: TripSummary,
    private val subjectCode: String,
    private val parsedAmount: Double?,
    private val parsedThreshold: Double,
    private val sort: Int,
    private val requestRemark: String,
    private val budgetLinesForDisplay: List<TripBudgetLinePreview>,
    private val recentlySavedBudgetLineId: MutableState<String?>,
    private val showBudgetLineEditorDialog: MutableState<Boolean>,
    private val editingBudgetLine: MutableState<TripBudgetLinePreview?>,
    private val scope: CoroutineScope,
    private val budgetLines: MutableState<List<TripBudgetLinePreview>>,
    private val bills: MutableState<List<TripBillPreview>>,
    private val pendingDeletedReceiptIds: MutableState<Set<String>>,
    private val receipts: MutableState<List<TripReceiptPreview>>,
    private val availableMembers: MutableState<List<TravelTripMemberItem>>,
    private val editingBill: MutableState<TripBillPreview?>,
    private val resolvedCurrentUserId: MutableState<String?>,
    private val payerUserId: MutableState<String?>,
    private val payerDisplayName: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val lastPaymentMethodCode: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {
        // Raised before the request, and the earlier error is cleared, in the same order as the
        // bill save.
        isSaving.value = true
        errorMessage.value = null
        // A null parsedAmount makes the !! below throw inside runCatching, so the error is
        // reported through onFailure instead of escaping.
        runCatching {
            if (currentEditingLine == null) {
                // A create sends the subject, amount, alert threshold, sort and remark.
                // requestRemark is sent as given, without trimming here.
                tripRepository.createMyTripBudgetLine(
                    trip.id,
                    request = CreateTravelTripBudgetLineRequest(
                        subjectCode = subjectCode,
                        budgetAmount = parsedAmount!!,
                        alertThreshold = parsedThreshold,
                        sort = sort,
                        remark = requestRemark
                    )
                )
            } else {
                // An update sends the same fields, addressed by the existing line's id.
                tripRepository.updateMyTripBudgetLine(
                    trip.id,
                    budgetLineId = currentEditingLine.id,
                    request = UpdateTravelTripBudgetLineRequest(
                        subjectCode = subjectCode,
                        budgetAmount = parsedAmount!!,
                        alertThreshold = parsedThreshold,
                        sort = sort,
                        remark = requestRemark
                    )
                )
            }
        }.onSuccess {
            // New lines have no id yet: reuse the displayed line of the same subject, else derive one from the code
            val newlySavedLineId = currentEditingLine?.id
                ?: budgetLinesForDisplay.firstOrNull { it.subjectCode == subjectCode }?.id
                ?: subjectCode.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_-]"), "-")
            // Example of the derived fallback, used only for a new line whose subject has no
            // displayed match: "Hotel Stay" is lowercased to "hotel stay" and becomes
            // "hotel-stay", because each character outside a-z, 0-9, underscore and hyphen turns
            // into a hyphen.
            recentlySavedBudgetLineId.value = newlySavedLineId
            // The editor closes only after success and before the refresh. On failure the dialog
            // and the line under edit stay open.
            closeBudgetLineEditor(showBudgetLineEditorDialog, editingBudgetLine)
            // Passes all the shared screen states with forceRefresh = true, using the scope given
            // at construction.
            refreshBudgetBilling(
                tripRepository = tripRepository,
                trip = trip,
                scope = scope,
                budgetLines = budgetLines,
                bills = bills,
                pendingDeletedReceiptIds = pendingDeletedReceiptIds,
                receipts = receipts,
                availableMembers = availableMembers,
                editingBill = editingBill,
                resolvedCurrentUserId = resolvedCurrentUserId,
                payerUserId = payerUserId,
                payerDisplayName = payerDisplayName,
                isLoading = isLoading,
                errorMessage = errorMessage,
                lastPaymentMethodCode = lastPaymentMethodCode,
                forceRefresh = true
            )
        }.onFailure {
            // Only errorMessage changes, so recentlySavedBudgetLineId is not set when the save
            // fails.
            errorMessage.value = it.toUserMessage("保存预算分类失败")
        }
        // Cleared after either outcome, so the saving flag never stays raised once the call
        // returns.
        isSaving.value = false
    }
}
