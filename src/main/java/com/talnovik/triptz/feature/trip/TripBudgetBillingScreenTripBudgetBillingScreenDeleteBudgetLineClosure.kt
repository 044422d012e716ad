/*
 * A suspend function object that removes one budget line from a trip and, on success, reloads the
 * budget and billing state. It raises isSaving and clears errorMessage, calls the delete through
 * repository, and refreshes through tripRepository only if that call returned normally. A failed
 * call instead leaves a user-facing message in errorMessage. It lowers isSaving once either
 * outcome has been handled.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope

// Deletes a budget line and reloads the budget/billing data once the deletion succeeds.
internal class TripBudgetBillingScreenTripBudgetBillingScreenDeleteBudgetLineClosure(
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val repository: TripRepository,
    private val trip: TripSummary,
    private val line: TripBudgetLinePreview,
    private val tripRepository: TripRepository,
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
    private val lastPaymentMethodCode: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the budget-line delete returns.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Raised before the repository call and lowered only at the end of this body.
        isSaving.value = true
        // Clears any earlier error before this attempt.
        errorMessage.value = null
        // Exceptions from the delete call are turned into a failed Result, so the final reset is
        // still reached. The refresh is not wrapped.
        runCatching {
            // The line is targeted by trip.id and line.id.
            repository.deleteMyTripBudgetLine(trip.id, line.id)
        }.onSuccess {
            // The refresh runs only after a successful delete, with the same trailing true the
            // bill deletion passes.
            refreshBudgetBilling(
                tripRepository, trip, scope, budgetLines, bills, pendingDeletedReceiptIds,
                receipts, availableMembers, editingBill, resolvedCurrentUserId, payerUserId,
                payerDisplayName, isLoading, errorMessage, lastPaymentMethodCode, true
            )
        }.onFailure { error ->
            errorMessage.value = error.toUserMessage("删除预算分类失败")
        }
        // Lowered after both branches, so the saving state does not stay raised after a failed
        // delete.
        isSaving.value = false
    }
}
