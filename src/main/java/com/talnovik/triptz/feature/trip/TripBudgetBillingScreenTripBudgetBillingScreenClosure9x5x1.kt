/*
 * Starts a new bill as a no-argument function by handing the trip and every bill-form state holder
 * to openNewBillEditor. It captures the MutableState holders themselves, not their values, so each
 * call sees and can change their current contents. lastPaymentMethodCode travels alongside
 * billPaymentMethodCode, and availableMembers alongside the payer and participant states.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState

internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure9x5x1(
    private val trip: TripSummary,
    private val editingBill: MutableState<TripBillPreview?>,
    private val billOccurredAt: MutableState<String>,
    private val billTravelDate: MutableState<String>,
    private val billSubjectCode: MutableState<String>,
    private val billAmount: MutableState<String>,
    private val lastPaymentMethodCode: MutableState<String>,
    private val billPaymentMethodCode: MutableState<String>,
    private val billRemark: MutableState<String>,
    private val billSplitMode: MutableState<Int>,
    private val availableMembers: MutableState<List<TravelTripMemberItem>>,
    private val payerUserId: MutableState<String?>,
    private val payerDisplayName: MutableState<String?>,
    private val billParticipants: MutableState<List<TripBillParticipantDraft>>,
    private val page: MutableState<TripBudgetBillingPage>
) : () -> Unit {
    /**
     * Many parameters share the MutableState<String> type, so the positional order here must match
     * openNewBillEditor's parameter list. A swap would compile without error.
     */
    override fun invoke() {
        openNewBillEditor(
            trip, editingBill, billOccurredAt, billTravelDate, billSubjectCode, billAmount,
            lastPaymentMethodCode, billPaymentMethodCode, billRemark, billSplitMode,
            availableMembers, payerUserId, payerDisplayName, billParticipants, page
        )
    }
}
