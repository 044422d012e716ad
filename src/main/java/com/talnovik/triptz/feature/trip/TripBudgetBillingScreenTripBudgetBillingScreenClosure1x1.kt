/*
 * Runs as a suspend block that loads budget and billing data for one trip into the shared Compose
 * states it holds. Members, selection, lists, loading flag and error message all pass to
 * refreshBudgetBilling.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure1x1(
    private val tripRepository: TripRepository?,
    private val availableMembers: MutableState<List<TravelTripMemberItem>>,
    private val resolvedCurrentUserId: MutableState<String?>,
    private val payerUserId: MutableState<String?>,
    private val payerDisplayName: MutableState<String?>,
    private val trip: TripSummary,
    private val scope: CoroutineScope,
    private val budgetLines: MutableState<List<TripBudgetLinePreview>>,
    private val bills: MutableState<List<TripBillPreview>>,
    private val pendingDeletedReceiptIds: MutableState<Set<String>>,
    private val receipts: MutableState<List<TripReceiptPreview>>,
    private val editingBill: MutableState<TripBillPreview?>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val lastPaymentMethodCode: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Without a repository, fall back to sample members for preview data
        if (tripRepository == null && availableMembers.value.isEmpty()) {
            // The check requires an empty member list, so a repeat run leaves members that are
            // already present untouched.
            availableMembers.value = tripBudgetBillingSampleMembers
            // Each of the three ?: keeps a value already set and fills an empty one from the first
            // sample member; with no sample members it stays null.
            resolvedCurrentUserId.value = resolvedCurrentUserId.value ?: tripBudgetBillingSampleMembers.firstOrNull()?.userId
            payerUserId.value = payerUserId.value ?: tripBudgetBillingSampleMembers.firstOrNull()?.userId
            payerDisplayName.value = payerDisplayName.value ?: tripBudgetBillingSampleMembers.firstOrNull()?.displayName
        }
        // Refresh runs after the fallback, so it sees the sample members just written, and it
        // receives the stored scope rather than the invoke argument.
        refreshBudgetBilling(tripRepository, trip, scope, budgetLines, bills, pendingDeletedReceiptIds, receipts, availableMembers, editingBill, resolvedCurrentUserId, payerUserId, payerDisplayName, isLoading, errorMessage, lastPaymentMethodCode)
    }
}
