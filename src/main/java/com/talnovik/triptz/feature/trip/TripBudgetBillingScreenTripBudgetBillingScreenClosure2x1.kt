/*
 * Wraps back navigation as a no-argument function that passes the onBack callback, the page state
 * and the editing and viewing states for budget lines and bills to navigateBack.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState

internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure2x1(
    private val onBack: () -> Unit,
    private val page: MutableState<TripBudgetBillingPage>,
    private val editingBudgetLine: MutableState<TripBudgetLinePreview?>,
    private val editingBill: MutableState<TripBillPreview?>,
    private val viewingBill: MutableState<TripBillPreview?>
) : () -> Unit {

    override fun invoke() {
        navigateBack(
            onBack,
            page,
            editingBudgetLine,
            editingBill,
            viewingBill
        )
    }
}
