/*
 * Provides the dismiss button's content as a RowScope lambda that draws the captured dismissText
 * in the secondary text color.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talnovik.triptz.ui.theme.TriptzColors

// Label of the dismiss button in the confirm dialog.
internal class GuideApplicationScreensGuideConfirmDialogClosure2x1x1x1x1(
    private val dismissText: String,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // Only the color is set here; font size and weight come from the ambient text style around
        // it.
        Text(
            text = dismissText,
            color = TriptzColors.TextSecondary,
        )
    }
}
