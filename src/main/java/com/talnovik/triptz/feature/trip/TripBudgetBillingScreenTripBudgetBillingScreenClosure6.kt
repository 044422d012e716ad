/*
 * Renders the save button of the bill editor and decides whether it can be pressed. Each
 * recomposition reads the amount, split mode and participant drafts from the shared MutableState
 * holders, so the enabled flag follows every edit. A tap passes those holders, with the
 * repository, coroutine scope and trip, to saveBill. isSaving drives the label, the loading state
 * and a guard against starting a second save.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure6(
    private val tripRepository: TripRepository,
    private val editingBill: MutableState<TripBillPreview?>,
    private val payerUserId: MutableState<String?>,
    private val billAmount: MutableState<String>,
    private val billTravelDate: MutableState<String>,
    private val billSubjectCode: MutableState<String>,
    private val billPaymentMethodCode: MutableState<String>,
    private val billSplitMode: MutableState<Int>,
    private val billParticipants: MutableState<List<TripBillParticipantDraft>>,
    private val billOccurredAt: MutableState<String>,
    private val scope: CoroutineScope,
    private val trip: TripSummary,
    private val billRemark: MutableState<String>,
    private val lastPaymentMethodCode: MutableState<String>,
    private val budgetLines: MutableState<List<TripBudgetLinePreview>>,
    private val bills: MutableState<List<TripBillPreview>>,
    private val receipts: MutableState<List<TripReceiptPreview>>,
    private val pendingDeletedReceiptIds: MutableState<Set<String>>,
    private val availableMembers: MutableState<List<TravelTripMemberItem>>,
    private val resolvedCurrentUserId: MutableState<String?>,
    private val payerDisplayName: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val page: MutableState<TripBudgetBillingPage>,
    private val isLoading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Surrounding spaces are ignored. A blank or non-numeric entry gives null, which keeps
        // every split mode below from enabling the button.
        val totalAmount = billAmount.value.trim().toDoubleOrNull()
        // While a save is running the button stays disabled whatever the form holds. A mode
        // without its own branch only needs a positive total. In ratio or headcount mode, if every
        // participant is excluded, all runs on an empty list and returns true, so only the total
        // is checked.
        val canSubmit = !isSaving.value && when (billSplitMode.value) {
            null -> false
            // Split by amount: the shares of the included participants must add up to the total
            4 -> {
                // Excluded participants are left out of the sum. A share that does not parse
                // counts as 0.0 instead of failing the check.
                val shareTotal = billParticipants.value.filter { !it.isExcluded }
                    .sumOf { it.shareAmount.trim().toDoubleOrNull() ?: 0.0 }
                // The 0.01 tolerance absorbs rounding. For a total of 100, shares of 60 and 39.995
                // sum to 99.995, a gap of 0.005, so they pass. Shares of 60 and 39.98 leave a gap
                // of 0.02 and fail.
                totalAmount != null && totalAmount > 0.0 && abs(shareTotal - totalAmount) <= 0.01
            }
            // Split by ratio: every included participant needs a positive ratio
            2 -> totalAmount != null && totalAmount > 0.0 &&
                billParticipants.value.filter { !it.isExcluded }
                    .all { (it.ratio.trim().toDoubleOrNull() ?: 0.0) > 0.0 }
            // Split by headcount: every included participant needs a positive headcount
            3 -> totalAmount != null && totalAmount > 0.0 &&
                billParticipants.value.filter { !it.isExcluded }
                    .all { (it.headcount.trim().toIntOrNull() ?: 0) > 0 }
            else -> totalAmount != null && totalAmount > 0.0
        }
        // The label switches between a saving text and a save-bill text. trip-bill-submit is a
        // fixed tag string passed through to TripFloatingCTA.
        TripFloatingCTA(
            if (isSaving.value) "保存中" else "保存账单",
            "trip-bill-submit",
            enabled = canSubmit,
            loading = isSaving.value,
            onClick = {
                if (!isSaving.value) {
                    // isSaving is read again when the tap is handled, so a tap that lands before
                    // the button recomposes as disabled does not start a second save. The
                    // arguments are positional and many are MutableState<String>, so a misordered
                    // call would still compile but write into the wrong fields.
                    saveBill(
                        tripRepository, scope, errorMessage, editingBill, payerUserId, billAmount,
                        billTravelDate, billSubjectCode, billPaymentMethodCode, billSplitMode,
                        billParticipants, billOccurredAt, isSaving, trip, billRemark,
                        lastPaymentMethodCode, page, budgetLines, bills, pendingDeletedReceiptIds,
                        receipts, availableMembers, resolvedCurrentUserId, payerDisplayName, isLoading
                    )
                }
            }
        )
    }
}
