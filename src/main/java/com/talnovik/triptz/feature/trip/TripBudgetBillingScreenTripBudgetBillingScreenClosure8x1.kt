/*
 * Wraps navigateBack as a plain () -> Unit. Each call forwards the host's back callback, the
 * current page and the budget-line, editing-bill and viewing-bill selections.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState

internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure8x1(
    private val onBack: () -> Unit,
    private val page: MutableState<TripBudgetBillingPage>,
    private val editingBudgetLine: MutableState<TripBudgetLinePreview?>,
    private val editingBill: MutableState<TripBillPreview?>,
    private val viewingBill: MutableState<TripBillPreview?>
) : () -> Unit {
    override fun invoke() {
        navigateBack(onBack, page, editingBudgetLine, editingBill, viewingBill)
    }
}
