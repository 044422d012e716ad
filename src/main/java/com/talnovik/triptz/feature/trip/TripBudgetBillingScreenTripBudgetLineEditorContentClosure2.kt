/*
 * A composable column body for the budget line editor, made of a category picker and three
 * editable fields for amount, alert threshold and remark. Each field is controlled from outside:
 * it shows the value passed in and reports edits through the matching callback. No state is kept
 * here, so the caller must feed the updated value back in on the next recomposition, or typing
 * will seem to do nothing. The picker gets the same focus requester that the focus block uses, so
 * that block can focus the category when an existing line is opened.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.KeyboardType

import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource

internal class TripBudgetBillingScreenTripBudgetLineEditorContentClosure2(
    private val subjectCode: String,
    private val budgetLines: List<TripBudgetLinePreview>,
    private val editingLineId: String?,
    private val budgetCategoryFocusRequester: FocusRequester,
    private val editingLine: TripBudgetLinePreview?,
    private val onSubjectCodeChange: (String) -> Unit,
    private val amount: String,
    private val onAmountChange: (String) -> Unit,
    private val alertThreshold: String,
    private val onAlertThresholdChange: (String) -> Unit,
    private val remark: String,
    private val onRemarkChange: (String) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The helper text is set only when editingLine is non-null; for a new line it stays null.
        TripSingleChoiceField(
            "预算分类",
            subjectCode,
            // Options are built from (line id, subject code) pairs of the existing lines.
            availableTripBudgetCategoryOptionPairs(
                budgetLines.map { it.id to it.subjectCode },
                editingLineId,
            ),
            "trip-budget-category",
            focusRequester = budgetCategoryFocusRequester,
            helperText = editingLine?.let {
                "已自动定位到当前分类。"
            },
            onValueChange = onSubjectCodeChange,
        )
        // Amount uses a decimal keyboard so fractional sums can be typed; the value is still
        // passed on as a raw string.
        TripBudgetEditableField(
            "预算金额",
            amount,
            onAmountChange,
            TriptzIconSource.Brand(TriptzBrandIcons.Budget),
            "trip-budget-amount",
            KeyboardType.Decimal,
        )
        // The threshold is entered as a whole number with a % suffix and is read as a percentage
        // of the amount, so 80 means an alert at 80 percent.
        TripBudgetEditableField(
            label = "提醒阈值",
            value = alertThreshold,
            onValueChange = onAlertThresholdChange,
            icon = TriptzIconSource.Brand(TriptzBrandIcons.Budget),
            testTag = "trip-budget-threshold",
            keyboardType = KeyboardType.Number,
            placeholder = "例如 80",
            suffixText = "%",
            helperText = "达到预算的多少百分比时开始提醒，例如 80%。",
        )
        // The remark is free text that starts two lines tall, and no keyboard type is given.
        TripBudgetEditableField(
            "备注",
            remark,
            onRemarkChange,
            TriptzIconSource.Brand(TriptzBrandIcons.Edit),
            "trip-budget-remark",
            minLines = 2,
        )
    }
}
