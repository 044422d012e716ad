/*
 * A suspend block that moves focus to the budget category field, but only when an existing line is
 * being edited; for a new line it does nothing.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class TripBudgetBillingScreenTripBudgetLineEditorContentClosure1x1(
    private val editingLineId: String?,
    private val budgetCategoryFocusRequester: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (editingLineId != null) {
            budgetCategoryFocusRequester.requestFocus()
        }
    }
}
