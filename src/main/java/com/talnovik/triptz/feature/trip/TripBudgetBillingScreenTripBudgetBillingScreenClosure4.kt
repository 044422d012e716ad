/*
 * Shows the floating call-to-action that saves the total budget, driven by the shared isSaving
 * state. Composition reads isSaving to choose the label and loading flag. The click handler checks
 * isSaving again and, only when it is false, passes every held state to saveTotalBudget.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Floating button that saves the total budget.
internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure4(
    private val totalBudgetAmount: MutableState<String>,
    private val tripRepository: TripRepository,
    private val currentTotalBudget: MutableState<Double?>,
    private val scope: CoroutineScope,
    private val trip: TripSummary,
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val page: MutableState<TripBudgetBillingPage>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading isSaving here makes this composable recompose whenever it changes. That keeps
        // the label and the loading indicator in step with it.
        val saveDisabled = isSaving.value
        val saveLabel = if (saveDisabled) "保存中" else "保存总预算"
        val onSave = {
            if (!isSaving.value) {
                saveTotalBudget(
                    tripRepository = tripRepository,
                    scope = scope,
                    trip = trip,
                    totalBudgetAmount = totalBudgetAmount,
                    currentTotalBudget = currentTotalBudget,
                    isSaving = isSaving,
                    errorMessage = errorMessage,
                    page = page,
                )
            }
        }
        TripFloatingCTA(
            text = saveLabel,
            testTag = "trip-budget-total-save",
            onClick = onSave,
            loading = saveDisabled,
        )
    }
}
