/*
 * Lists the trip statuses, each pairing a display title with a foreground and a background color.
 * Unlike TripStageFilter, it has no Archived entry.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.graphics.Color

import com.talnovik.triptz.ui.theme.TriptzColors

enum class TripStatus(
    val title: String,
    val color: Color,
    val background: Color
) {
    Planning("规划中", TriptzColors.brandGreen, TriptzColors.brandGreenTint),
    /**
     * InProgress uses literal values for both colors, while Completed uses a literal foreground
     * with a theme background.
     */
    InProgress("进行中", Color(4_280_640_491L), Color(4_293_916_415L)),
    Completed("已完成", Color(4_285_624_698L), TriptzColors.backgroundTertiary)
}
