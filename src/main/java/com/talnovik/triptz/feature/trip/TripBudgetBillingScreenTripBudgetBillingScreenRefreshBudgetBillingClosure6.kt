/*
 * Reloads a trip's budget lines, bills, receipt files and members from TripRepository and writes
 * them into the Compose states of the budget and billing screen. The object is a suspend function
 * of a CoroutineScope. Calling it sets the loading flag, clears the previous error and runs every
 * fetch inside runCatching. It then either publishes all results or sets only an error message.
 * forceRefresh is passed unchanged to each repository call.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope

internal class TripBudgetBillingScreenTripBudgetBillingScreenRefreshBudgetBillingClosure6(
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val repository: TripRepository,
    private val trip: TripSummary,
    private val forceRefresh: Boolean,
    private val resolvedCurrentUserId: MutableState<String?>,
    private val budgetLines: MutableState<List<TripBudgetLinePreview>>,
    private val bills: MutableState<List<TripBillPreview>>,
    private val pendingDeletedReceiptIds: MutableState<Set<String>>,
    private val receipts: MutableState<List<TripReceiptPreview>>,
    private val availableMembers: MutableState<List<TravelTripMemberItem>>,
    private val editingBill: MutableState<TripBillPreview?>,
    private val payerUserId: MutableState<String?>,
    private val payerDisplayName: MutableState<String?>,
    private val lastPaymentMethodCode: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        isLoading.value = true
        errorMessage.value = null
        // The four fetches run one after another. If any of them throws, or a mapping fails,
        // nothing below is published and every list keeps its previous value.
        runCatching {
            val nextBudgetLines = repository
                .getMyTripBudgetLines(trip.id, forceRefresh)
                .map { it.toTripBudgetLinePreview() }
            val nextBills = repository
                .getMyTripExpenseBills(trip.id, forceRefresh)
                .map { it.toTripBillPreview() }
            val nextReceipts = repository
                .getMyTripReceiptFiles(trip.id, forceRefresh)
                .map { it.toTripReceiptPreview() }
            val nextMembers = repository
                .getMyTripMembers(trip.id, forceRefresh)
                .filter { it.status == TravelTripMemberStatuses.Active }
            val currentUserId = resolveTripBudgetBillingCurrentUserId(
                currentUserId = resolvedCurrentUserId.value,
                bills = nextBills,
                members = nextMembers,
            )
            // A blank display name falls back to the member's user name.
            val resolvedDisplayName = nextMembers
                .firstOrNull { it.userId == currentUserId }
                ?.let { member -> member.displayName?.ifBlank { member.userName } }
            TripBudgetBillingRemoteData(
                nextBudgetLines,
                nextBills,
                nextReceipts,
                currentUserId,
                resolvedDisplayName,
                nextMembers,
            )
        }.onSuccess { data ->
            budgetLines.value = data.budgetLines
            bills.value = data.bills
            // The pending set is updated before receipts are filtered, because the filter below
            // reads the new value rather than the old one.
            pendingDeletedReceiptIds.value = pendingTripReceiptDeletionIdsAfterReadback(
                pendingReceiptIds = pendingDeletedReceiptIds.value,
                visibleReceiptIds = data.receipts.map { it.id },
            )
            // Receipts still waiting for deletion stay hidden.
            receipts.value = data.receipts.filterNot { it.id in pendingDeletedReceiptIds.value }
            availableMembers.value = data.members
            // When the resolver returns null, the id carried in the loaded data is used instead.
            resolvedCurrentUserId.value = resolveTripBudgetBillingCurrentUserId(
                currentUserId = resolvedCurrentUserId.value,
                bills = data.bills,
                members = data.members,
            ) ?: data.payerUserId
            // While a bill is being edited, its payer fields are left alone, so a refresh does not
            // overwrite the payer chosen in the editor.
            if (editingBill.value == null) {
                payerUserId.value = data.payerUserId
                payerDisplayName.value = data.payerDisplayName
            }
            // The first bill's payment method wins. An empty bill list or a null code keeps the
            // previous value.
            lastPaymentMethodCode.value = data
                .bills
                .firstOrNull()
                ?.paymentMethodCode
                ?: lastPaymentMethodCode.value
        }.onFailure { throwable ->
            errorMessage.value = throwable.toUserMessage("预算账单同步失败")
        }
        // This line is reached after both success and failure, so the loading flag is cleared
        // either way.
        isLoading.value = false
    }
}
