/*
 * Builds the total budget panel as a single amount field, and sends each edit back to the caller
 * through onAmountChange.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource

/** Total budget panel body: a single decimal amount field. */
internal class TripBudgetBillingScreenTripTotalBudgetEditorContentClosure(
    private val amount: String,
    private val onAmountChange: (String) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The shown amount is what the caller passed in.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The label says that a blank amount leaves the budget unset. Decimal is only a keyboard
        // hint to the input method.
        TripBudgetEditableField(
            "预算总额（留空表示暂不设置）",
            amount,
            onAmountChange,
            TriptzIconSource.Brand(TriptzBrandIcons.Budget),
            "trip-budget-total-amount",
            KeyboardType.Decimal,
        )
    }
}
