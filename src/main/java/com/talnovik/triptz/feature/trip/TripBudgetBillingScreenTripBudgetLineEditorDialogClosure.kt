/*
 * Builds a composable lambda that draws the budget line editor dialog's outer surface. The surface
 * is white with 24dp rounded corners, is padded to stay above the on-screen keyboard, and carries
 * a test tag for UI tests. Its content is the lambda returned by
 * TripBudgetBillingScreenTripBudgetLineEditorDialogClosure1x1, which is invoked at once with every
 * field value, change callback, saving flag and action passed straight through unchanged.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Calling this function composes nothing; it only returns the lambda, so the caller must invoke
 * the result inside composition.
 */
internal fun TripBudgetBillingScreenTripBudgetLineEditorDialogClosure(
    editingLineId: String?,
    budgetLines: List<TripBudgetLinePreview>,
    subjectCode: String,
    onSubjectCodeChange: (String) -> Unit,
    amount: String,
    onAmountChange: (String) -> Unit,
    alertThreshold: String,
    onAlertThresholdChange: (String) -> Unit,
    remark: String,
    onRemarkChange: (String) -> Unit,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
): @Composable () -> Unit = {
    Surface(
        modifier = Modifier
            .imePadding()
            .testTag("trip-budget-editor-dialog"),
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        content = { TripBudgetBillingScreenTripBudgetLineEditorDialogClosure1x1(
            editingLineId,
            budgetLines,
            subjectCode,
            onSubjectCodeChange,
            amount,
            onAmountChange,
            alertThreshold,
            onAlertThresholdChange,
            remark,
            onRemarkChange,
            saving,
            onDismiss,
            onSubmit,
        )() },
    )
}
