/*
 * Shows the booking total as a bold label in the secondary text colour. When an amount is
 * available it shows the formatted total, and otherwise a fixed placeholder.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.talnovik.triptz.ui.theme.TriptzColors

internal class GuidePublicScreensGuideBookingComposerScreenClosure6x1x2x1x1(
    private val hasDisplayAmount: Boolean,
    private val displayTotalAmount: Double
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = if (hasDisplayAmount) {
                // Only hasDisplayAmount picks the branch, so a total of 0.0 with the flag set
                // still shows as formatted money.
                displayTotalAmount.toGuideMoneyText()
            } else {
                "待报价"
            },
            color = TriptzColors.textSecondary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
