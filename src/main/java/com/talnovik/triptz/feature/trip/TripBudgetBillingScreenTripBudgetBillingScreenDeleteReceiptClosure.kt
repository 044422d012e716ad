/*
 * Deletes one receipt file from a trip, as a suspend function object that works on shared Compose
 * states. It raises the saving flag and clears the error first. On success it marks the receipt id
 * as pending-deleted, drops the receipt from the visible list, and calls refreshBudgetBilling with
 * forceRefresh set, passing the same states so the reload writes into them. On failure only the
 * error message is set.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope

/**
 * The delete goes through repository, and the refresh goes through tripRepository.
 * receiptsForDisplay is a snapshot taken when the object is built, not a live state.
 */
internal class TripBudgetBillingScreenTripBudgetBillingScreenDeleteReceiptClosure(
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val repository: TripRepository,
    private val trip: TripSummary,
    private val receipt: TripReceiptPreview,
    private val receiptsForDisplay: List<TripReceiptPreview>,
    private val pendingDeletedReceiptIds: MutableState<Set<String>>,
    private val receipts: MutableState<List<TripReceiptPreview>>,
    private val tripRepository: TripRepository,
    private val scope: CoroutineScope,
    private val budgetLines: MutableState<List<TripBudgetLinePreview>>,
    private val bills: MutableState<List<TripBillPreview>>,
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
        // Clearing the message up front stops an earlier failure text from staying on screen after
        // this attempt.
        errorMessage.value = null
        // Only exceptions from the delete call reach onFailure. The refresh runs inside onSuccess,
        // so anything it throws is not turned into a message here.
        runCatching {
            repository.deleteMyTripReceiptFile(trip.id, receipt.id)
        }.onSuccess {
            // Hide the deleted receipt locally until the refreshed data arrives.
            pendingDeletedReceiptIds.value = pendingDeletedReceiptIds.value + receipt.id
            // This filters the display snapshot rather than receipts.value. For example, a display
            // list of [A, B, C] with B deleted becomes [A, C].
            receipts.value = receiptsForDisplay.filterNot { item -> item.id == receipt.id }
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
            errorMessage.value = err.toUserMessage("删除凭证失败")
        }
        // This runs after whichever branch ran, so the saving state also covers the refresh call.
        isSaving.value = false
    }
}
