/*
 * Holds the two total-budget states and the page state so that invoking it opens the total budget
 * editor through openTotalBudgetEditor.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState

internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure3x1x2x1(
    private val currentTotalBudget: MutableState<Double?>,
    private val totalBudgetAmount: MutableState<String>,
    private val page: MutableState<TripBudgetBillingPage>
) : () -> Unit {

    override fun invoke() {
        openTotalBudgetEditor(currentTotalBudget, totalBudgetAmount, page)
    }
}
