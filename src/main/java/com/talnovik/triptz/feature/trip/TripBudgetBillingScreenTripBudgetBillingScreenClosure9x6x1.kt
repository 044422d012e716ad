/*
 * A function object that, when called with a bill, hands that bill and fourteen captured
 * MutableState holders to openBillDetail. It passes the holder objects themselves rather than
 * their current values, so any write openBillDetail makes lands in the same holders the screen
 * reads.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState

// Reference to openBillDetail, bound to the screen's state holders.
internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure9x6x1(
    private val editingBill: MutableState<TripBillPreview?>,
    private val viewingBill: MutableState<TripBillPreview?>,
    private val billOccurredAt: MutableState<String>,
    private val billTravelDate: MutableState<String>,
    private val billSubjectCode: MutableState<String>,
    private val billAmount: MutableState<String>,
    private val billPaymentMethodCode: MutableState<String>,
    private val billRemark: MutableState<String>,
    private val billSplitMode: MutableState<Int>,
    private val payerUserId: MutableState<String?>,
    private val payerDisplayName: MutableState<String?>,
    private val availableMembers: MutableState<List<TravelTripMemberItem>>,
    private val billParticipants: MutableState<List<TripBillParticipantDraft>>,
    private val page: MutableState<TripBudgetBillingPage>,
) : (TripBillPreview) -> Unit {
    /**
     * Implements the single invoke of the (TripBillPreview) -> Unit function type, so an instance
     * can be passed wherever a bill callback is expected.
     */
    override fun invoke(bill: TripBillPreview) {
        // The arguments are positional, with the bill last. Many of them are MutableState<String>,
        // so swapping two would still compile but would route data to the wrong field.
        openBillDetail(
            editingBill, viewingBill,
            billOccurredAt, billTravelDate, billSubjectCode, billAmount,
            billPaymentMethodCode, billRemark, billSplitMode, payerUserId,
            payerDisplayName, availableMembers, billParticipants, page, bill
        )
    }
}
