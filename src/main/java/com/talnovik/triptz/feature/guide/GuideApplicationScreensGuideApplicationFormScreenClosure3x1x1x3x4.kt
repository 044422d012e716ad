/*
 * Shows the application form's current submit error as one bold line of text in the theme's Like
 * color. It reads submitErrorDelegate during composition, so it updates whenever that state
 * changes.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Card content showing the current submit error of the application form.
 */
internal class GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3x4(
    private val submitErrorDelegate: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        // A null error still composes a Text with an empty string rather than skipping the call.
        Text(
            text = submitErrorDelegate.value ?: "",
            color = TriptzColors.Like,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}
