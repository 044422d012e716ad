/*
 * Saves a new order of a trip's budget lines and then syncs the screen, as a suspend function
 * object over shared Compose states. It sends one update per line, in list order, carrying that
 * line's position as its sort value. Only after every update succeeds does it replace the local
 * list, re-point the budget-line editor when it holds the moved line, and force a full budget and
 * billing refresh. Any failure sets a fixed fallback message, and the saving flag is lowered at
 * the end either way.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope

/**
 * reorderedLines is the whole list in its new order. line is the entry that moved, and it is used
 * only to match the editor's selection.
 */
internal class TripBudgetBillingScreenTripBudgetBillingScreenMoveBudgetLineClosure2(
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val reorderedLines: List<TripBudgetLinePreview>,
    private val tripRepository: TripRepository,
    private val trip: TripSummary,
    private val line: TripBudgetLinePreview,
    private val budgetLines: MutableState<List<TripBudgetLinePreview>>,
    private val editingBudgetLine: MutableState<TripBudgetLinePreview?>,
    private val scope: CoroutineScope,
    private val bills: MutableState<List<TripBillPreview>>,
    private val pendingDeletedReceiptIds: MutableState<Set<String>>,
    private val receipts: MutableState<List<TripReceiptPreview>>,
    private val availableMembers: MutableState<List<TravelTripMemberItem>>,
    private val editingBill: MutableState<TripBillPreview?>,
    private val resolvedCurrentUserId: MutableState<String?>,
    private val payerUserId: MutableState<String?>,
    private val payerDisplayName: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val lastPaymentMethodCode: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        isSaving.value = true
        errorMessage.value = null
        // Updates run one at a time. If a middle request throws, the earlier ones stay saved while
        // the local list is left unchanged. Each request resends subject, amount, threshold and
        // remark, with a blank remark sent as null. For example, [C, A, B] gives C sort 1, A sort
        // 2 and B sort 3.
        runCatching {
            // Persist the new order; sort values are 1-based positions.
            reorderedLines.forEachIndexed { index, budgetLine ->
                tripRepository.updateMyTripBudgetLine(
                    trip.id,
                    budgetLineId = budgetLine.id,
                    request = UpdateTravelTripBudgetLineRequest(
                        subjectCode = budgetLine.subjectCode,
                        budgetAmount = budgetLine.budgetAmount,
                        alertThreshold = budgetLine.threshold.toDouble(),
                        sort = index + 1,
                        remark = budgetLine.remark.ifBlank { null },
                    ),
                )
            }
        }.onSuccess {
            // The local order changes only after all writes succeed, so a failed save keeps the
            // old order on screen.
            budgetLines.value = reorderedLines
            // When the editor holds the moved line, it is swapped for the matching entry in
            // reorderedLines. When it holds another line or nothing, it is left alone.
            editingBudgetLine.value
                ?.takeIf { selected -> selected.id == line.id }
                ?.let {
                    editingBudgetLine.value = reorderedLines.firstOrNull { budgetLine -> budgetLine.id == line.id }
                }
            // forceRefresh reloads budget lines, bills, receipts and members into the same states,
            // replacing the order just set locally.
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
                forceRefresh = true,
            )
        }.onFailure { err ->
            errorMessage.value = err.toUserMessage("调整预算分类顺序失败")
        }
        // This is reached after the refresh call returns on success, or right after the message is
        // set on failure.
        isSaving.value = false
    }
}
