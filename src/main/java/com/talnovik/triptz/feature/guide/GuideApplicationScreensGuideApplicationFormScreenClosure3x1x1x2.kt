/*
 * Renders the small, bold, secondary-coloured label for the draft action, showing the "提交中"
 * wording while isSubmitting is true and "暂存" otherwise.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.talnovik.triptz.ui.theme.TriptzColors

internal class GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x2(
    private val isSubmitting: androidx.compose.runtime.MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading isSubmitting.value during composition makes Compose redraw this label whenever
        // the submission flag changes.
        Text(
            text = if (isSubmitting.value) "提交中" else "暂存",
            color = TriptzColors.textSecondary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
