/*
 * Shows the current wallet error message as bold small text. It reads the shared error state on
 * each recomposition, so changes made elsewhere appear here.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.talnovik.triptz.ui.theme.TriptzColors

internal class GuideCenterScreensGuideCenterWalletScreenClosure4x2x1(
    private val errorMessageState: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // A null message renders as empty text rather than skipping the Text.
        Text(
            text = errorMessageState.value.orEmpty(),
            color = TriptzColors.Like,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
