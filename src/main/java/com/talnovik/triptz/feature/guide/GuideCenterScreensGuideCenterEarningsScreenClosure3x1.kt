/*
 * Draws the error line of an earnings section as a composable column body. The line is bold small
 * text in the theme's Like color. It shows the held message, or a fixed fallback text when the
 * message is null.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.talnovik.triptz.ui.theme.TriptzColors

internal class GuideCenterScreensGuideCenterEarningsScreenClosure3x1(
    private val errorMessage: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Reading errorMessage.value here makes this text recompose whenever the shared state is
        // set.
        Text(
            text = errorMessage.value ?: "\u6536\u76ca\u7edf\u8ba1\u52a0\u8f7d\u5931\u8d25",
            color = TriptzColors.Like,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
