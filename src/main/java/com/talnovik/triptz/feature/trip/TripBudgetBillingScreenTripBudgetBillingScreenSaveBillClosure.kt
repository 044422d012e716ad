/*
 * Saves one trip expense bill as a suspend callback. It creates a new bill when no bill is under
 * edit and otherwise updates the edited one, then reloads the budget and billing data. The form
 * values arrive already computed through the constructor, and the screen's Compose states arrive
 * as MutableState so the closure can write results back. On success the form leaves edit mode and
 * returns to the bills page before refreshBudgetBilling runs with forceRefresh set; on failure
 * only errorMessage changes. isSaving is raised at the start and lowered at the end on either
 * path.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the suspend (CoroutineScope) -> Unit function type. It holds the values captured when
 * the save was requested and the shared screen states that the save reads and writes.
 */
internal class TripBudgetBillingScreenTripBudgetBillingScreenSaveBillClosure(
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val repository: TripRepository,
    private val trip: TripSummary,
    private val requestOccurredAt: String,
    private val requestTravelDate: String?,
    private val parsedAmount: Double?,
    private val requestSubjectCode: String,
    private val requestPaymentMethodCode: String,
    private val currentPayerUserId: String,
    private val requestSplitMode: Int,
    private val requestParticipants: List<CreateTravelTripExpenseParticipantRequest>,
    private val editingBill: MutableState<TripBillPreview?>,
    private val billRemark: MutableState<String>,
    private val lastPaymentMethodCode: MutableState<String>,
    private val page: MutableState<TripBudgetBillingPage>,
    private val tripRepository: TripRepository,
    private val scope: CoroutineScope,
    private val budgetLines: MutableState<List<TripBudgetLinePreview>>,
    private val bills: MutableState<List<TripBillPreview>>,
    private val pendingDeletedReceiptIds: MutableState<Set<String>>,
    private val receipts: MutableState<List<TripReceiptPreview>>,
    private val availableMembers: MutableState<List<TravelTripMemberItem>>,
    private val resolvedCurrentUserId: MutableState<String?>,
    private val payerUserId: MutableState<String?>,
    private val payerDisplayName: MutableState<String?>,
    private val isLoading: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {
        // Raised before any network work, and the previous error is cleared so a stale message is
        // not shown during the new attempt.
        isSaving.value = true
        errorMessage.value = null
        // Any exception from either repository call becomes a failed Result handled by onFailure
        // below, including one from parsedAmount!! when the amount is null.
        runCatching {
            // editingBill is read when invoke runs, not at construction, so the branch follows
            // whichever bill is being edited at save time.
            val currentEditingBill = editingBill.value
            if (currentEditingBill == null) {
                // A new bill sends receiptFileIds as null. The remark is trimmed and a blank one
                // is sent as null: "  " becomes null and " taxi " becomes "taxi".
                repository.createMyTripExpenseBill(
                    trip.id,
                    request = CreateTravelTripExpenseBillRequest(
                        occurredAtUtc = requestOccurredAt,
                        travelDate = requestTravelDate,
                        amount = parsedAmount!!,
                        subjectCode = requestSubjectCode,
                        paymentMethodCode = requestPaymentMethodCode,
                        payerUserId = currentPayerUserId,
                        splitMode = requestSplitMode,
                        remark = billRemark.value.trim().takeIf { it.isNotBlank() },
                        participants = requestParticipants,
                        receiptFileIds = null
                    )
                )
            } else {
                // An edit sends the same fields addressed by the bill id, and passes the bill's
                // existing receiptFileIds back unchanged.
                repository.updateMyTripExpenseBill(
                    trip.id,
                    billId = currentEditingBill.id,
                    request = UpdateTravelTripExpenseBillRequest(
                        occurredAtUtc = requestOccurredAt,
                        travelDate = requestTravelDate,
                        amount = parsedAmount!!,
                        subjectCode = requestSubjectCode,
                        paymentMethodCode = requestPaymentMethodCode,
                        payerUserId = currentPayerUserId,
                        splitMode = requestSplitMode,
                        remark = billRemark.value.trim().takeIf { it.isNotBlank() },
                        participants = requestParticipants,
                        receiptFileIds = currentEditingBill.receiptFileIds
                    )
                )
            }
        }.onSuccess {
            // Remembered only after a successful save, and before the refresh, which receives this
            // same state.
            lastPaymentMethodCode.value = requestPaymentMethodCode
            page.value = TripBudgetBillingPage.Bills
            // Edit mode ends before the refresh, so refreshBudgetBilling receives editingBill as
            // null and the next invocation takes the create branch.
            editingBill.value = null
            // Passes every shared screen state, with forceRefresh = true after each successful
            // save.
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
            // Only the error is set. The form, page and editingBill keep their values, so the
            // entered data stays in place after a failure.
            errorMessage.value = it.toUserMessage("保存账单失败")
        }
        // Runs after both onSuccess and onFailure, so the saving flag is cleared whichever branch
        // ran.
        isSaving.value = false
    }
}
