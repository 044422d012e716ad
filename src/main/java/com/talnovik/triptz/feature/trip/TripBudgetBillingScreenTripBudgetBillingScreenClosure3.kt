/*
 * Draws two equal-width action buttons side by side for the trip budget screen. Each button's
 * click handler works only on the MutableState holders passed into the constructor. "新增分类" hands
 * the budget-line editor fields to openBudgetLineEditor, with null as the final argument. "调整预算"
 * delegates to a TripBudgetBillingScreenTripBudgetBillingScreenClosure3x1x2x1 instance built from
 * the total-budget states and the page state.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource

// Row with the "add category" and "adjust total budget" actions.
internal class TripBudgetBillingScreenTripBudgetBillingScreenClosure3(
    private val editingBudgetLine: MutableState<TripBudgetLinePreview?>,
    private val budgetSubjectCode: MutableState<String>,
    private val budgetAmount: MutableState<String>,
    private val budgetAlertThreshold: MutableState<String>,
    private val budgetRemark: MutableState<String>,
    private val showBudgetLineEditorDialog: MutableState<Boolean>,
    private val totalBudgetAmount: MutableState<String>,
    private val currentTotalBudget: MutableState<Double?>,
    private val page: MutableState<TripBudgetBillingPage>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This lambda is rebuilt on every recomposition, unlike onAdjustTotal. It only reads the
        // state holders when tapped, so it always acts on their current values.
        val onAddCategory = {
            openBudgetLineEditor(
                editingBudgetLine = editingBudgetLine,
                budgetSubjectCode = budgetSubjectCode,
                budgetAmount = budgetAmount,
                budgetAlertThreshold = budgetAlertThreshold,
                budgetRemark = budgetRemark,
                showBudgetLineEditorDialog = showBudgetLineEditorDialog,
                null,
            )
        }
        // The keys are the state holder objects themselves, not their values. Edits to the amounts
        // therefore reuse the same handler. page is not a key, so the remembered instance keeps
        // the page holder it was first built with.
        val onAdjustTotal = remember(totalBudgetAmount, currentTotalBudget) {
            TripBudgetBillingScreenTripBudgetBillingScreenClosure3x1x2x1(
                currentTotalBudget,
                totalBudgetAmount,
                page,
            )
        }
        // Both buttons take weight(1f), so they split the width left after the 12dp gap. For
        // example, a 300dp row gives each button 144dp.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // filled = true marks this as the emphasised button, while the adjust button uses
            // filled = false.
            TripBudgetActionButton(
                title = "新增分类",
                icon = TriptzIconSource.Brand(icon = TriptzBrandIcons.Plus),
                filled = true,
                onClick = onAddCategory,
                testTag = "trip-budget-add-category",
                modifier = Modifier.weight(1f),
            )
            TripBudgetActionButton(
                title = "调整预算",
                icon = TriptzIconSource.Brand(icon = TriptzBrandIcons.Edit),
                filled = false,
                onClick = onAdjustTotal,
                testTag = "trip-budget-adjust-total",
                modifier = Modifier.weight(1f),
            )
        }
    }
}
