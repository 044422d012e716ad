/*
 * A composable body for the budget line editor dialog: a scrollable column with a title, the
 * shared editor content, and a row holding cancel and save. It holds no editing state itself.
 * Every field value and callback passes straight through to TripBudgetLineEditorContent, and
 * editingLineId decides between add and edit wording. While saving is true, both buttons are
 * disabled, so the user cannot cancel or submit twice until the caller clears that flag.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.theme.TriptzColors

internal class TripBudgetBillingScreenTripBudgetLineEditorDialogClosure1x1(
    private val editingLineId: String?,
    private val budgetLines: List<TripBudgetLinePreview>,
    private val subjectCode: String,
    private val onSubjectCodeChange: (String) -> Unit,
    private val amount: String,
    private val onAmountChange: (String) -> Unit,
    private val alertThreshold: String,
    private val onAlertThresholdChange: (String) -> Unit,
    private val remark: String,
    private val onRemarkChange: (String) -> Unit,
    private val saving: Boolean,
    private val onDismiss: () -> Unit,
    private val onSubmit: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembering the scroll state keeps the scroll position across recompositions while the
        // user types.
        val scrollState = rememberScrollState()

        // Padding comes after verticalScroll, so the 20dp inset is part of the scrolled content
        // rather than a fixed frame.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A null editingLineId means a new line, so the title switches to the add wording.
            Text(
                text = if (editingLineId == null) "新增预算分类" else "编辑预算分类",
                color = TriptzColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )

            // These arguments are positional, so their order must match the parameter order of
            // TripBudgetLineEditorContent, or values of the same type would be swapped without any
            // error.
            TripBudgetLineEditorContent(
                budgetLines,
                editingLineId,
                subjectCode,
                onSubjectCodeChange,
                amount,
                onAmountChange,
                alertThreshold,
                onAlertThresholdChange,
                remark,
                onRemarkChange,
            )

            // Both buttons take weight 1f, so each gets half of the row width.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    enabled = !saving,
                ) {
                    Text("取消")
                }
                // The saving label comes first, so with saving true and editingLineId "a" the
                // button shows the saving text rather than the edit text.
                TripFloatingCTA(
                    text = if (saving) "保存中" else if (editingLineId == null) "保存新分类" else "保存修改",
                    testTag = "trip-budget-editor-save",
                    modifier = Modifier.weight(1f),
                    enabled = !saving,
                    loading = saving,
                    onClick = onSubmit,
                )
            }
        }
    }
}
