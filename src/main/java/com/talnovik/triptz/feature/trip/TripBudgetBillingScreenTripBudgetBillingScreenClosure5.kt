/*
 * Shows the "新增账单" floating button, which opens the editor for a new bill. The class holds the
 * trip plus fourteen MutableState holders covering the bill form, payer, participants, member list
 * and page. It forwards all fifteen constructor values to openNewBillEditor when tapped. Nothing
 * is read or written during composition, so the button never recomposes because of these states.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Floating button that opens the editor for a new bill.
internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure5(
    private val editingBill: MutableState<TripBillPreview?>,
    private val billOccurredAt: MutableState<String>,
    private val billTravelDate: MutableState<String>,
    private val trip: TripSummary,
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
    private val page: MutableState<TripBudgetBillingPage>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Built fresh on each recomposition, the lambda dereferences the state holders only at
        // click time. openNewBillEditor therefore always sees their latest contents.
        val onOpen = {
            openNewBillEditor(
                trip = trip,
                editingBill = editingBill,
                billOccurredAt = billOccurredAt,
                billTravelDate = billTravelDate,
                billSubjectCode = billSubjectCode,
                billAmount = billAmount,
                lastPaymentMethodCode = lastPaymentMethodCode,
                billPaymentMethodCode = billPaymentMethodCode,
                billRemark = billRemark,
                billSplitMode = billSplitMode,
                availableMembers = availableMembers,
                payerUserId = payerUserId,
                payerDisplayName = payerDisplayName,
                billParticipants = billParticipants,
                page = page,
            )
        }
        // Unlike the save button, no loading flag is passed here, so this button has no busy
        // state.
        TripFloatingCTA(
            text = "新增账单",
            testTag = "trip-bill-open-editor",
            onClick = onOpen,
        )
    }
}
