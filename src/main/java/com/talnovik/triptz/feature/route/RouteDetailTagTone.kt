/*
 * Pairs a text colour with a background colour for route detail tags: a muted Information style
 * and a brand-green Highlight style.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.ui.graphics.Color
import com.talnovik.triptz.ui.theme.TriptzColors

internal enum class RouteDetailTagTone(
    val foregroundColor: Color,
    val backgroundColor: Color,
) {
    Information(
        foregroundColor = TriptzColors.textSecondary,
        backgroundColor = TriptzColors.backgroundTertiary,
    ),
    Highlight(
        foregroundColor = TriptzColors.brandGreen,
        backgroundColor = TriptzColors.brandGreenTint,
    ),
}
