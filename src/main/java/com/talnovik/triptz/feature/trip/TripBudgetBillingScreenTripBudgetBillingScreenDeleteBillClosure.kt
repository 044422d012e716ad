/*
 * A suspend function object that deletes one bill of a trip and, if that succeeds, reloads the
 * screen's budget and billing state. It raises isSaving and clears errorMessage, calls the delete
 * through repository, then on success calls refreshBudgetBilling through tripRepository. On
 * failure it stores a user-facing error message instead. It lowers isSaving after either outcome.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope

// Deletes a bill and reloads the budget/billing data once the deletion succeeds.
internal class TripBudgetBillingScreenTripBudgetBillingScreenDeleteBillClosure(
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val repository: TripRepository,
    private val trip: TripSummary,
    private val bill: TripBillPreview,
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
     * Suspends until the delete call returns.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Set before the network call so that anything reading isSaving sees the save in progress
        // until the closing reset.
        isSaving.value = true
        // Clears any earlier message so a past failure is not shown for this attempt.
        errorMessage.value = null
        // Only the delete call sits inside runCatching, so its exceptions become a failed Result.
        // The refresh in onSuccess runs outside this wrapper.
        runCatching {
            // The bill is identified by both trip.id and bill.id.
            repository.deleteMyTripExpenseBill(trip.id, bill.id)
        }.onSuccess {
            // Reached only after the delete succeeds. It uses the captured scope field, and the
            // trailing true is passed through unchanged.
            refreshBudgetBilling(
                tripRepository, trip, scope, budgetLines, bills, pendingDeletedReceiptIds,
                receipts, availableMembers, editingBill, resolvedCurrentUserId, payerUserId,
                payerDisplayName, isLoading, errorMessage, lastPaymentMethodCode, true
            )
        }.onFailure { error ->
            errorMessage.value = error.toUserMessage("删除账单失败")
        }
        // Runs after both the success and the failure branch have finished.
        isSaving.value = false
    }
}
