/*
 * Wraps closeBudgetLineEditor as a no-argument function. Each call passes the budget-line dialog's
 * visibility flag and the budget line being edited.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState

internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure9x35x1x1(
    private val showBudgetLineEditorDialog: MutableState<Boolean>,
    private val editingBudgetLine: MutableState<TripBudgetLinePreview?>
) : () -> Unit {
    override fun invoke() {
        closeBudgetLineEditor(showBudgetLineEditorDialog, editingBudgetLine)
    }
}
