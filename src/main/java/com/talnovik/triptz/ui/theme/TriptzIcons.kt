/*
 * Gives Material rounded icons app-level names, so callers depend on these names rather than on
 * the icon set directly.
 */
package com.talnovik.triptz.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Schedule

object TriptzIcons {
    val CheckCircle = Icons.Rounded.CheckCircle
    /**
     * XCircle is the Cancel glyph.
     */
    val XCircle = Icons.Rounded.Cancel
    val InProgress = Icons.Rounded.HourglassTop
    val Info = Icons.Rounded.Info
    val Clock = Icons.Rounded.Schedule
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so it points toward the trailing
     * edge.
     */
    val RightChevron = Icons.AutoMirrored.Rounded.KeyboardArrowRight
}
