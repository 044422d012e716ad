/*
 * Groups the Dp sizes and spacings that lay out a page state view.
 */
package com.talnovik.triptz.ui.brand

import androidx.compose.ui.unit.Dp

data class TriptzPageStateLayoutSpec(
    val illustrationSize: Dp,
    val minimumHeight: Dp,
    val horizontalPadding: Dp,
    val verticalPadding: Dp,
    val contentSpacing: Dp,
)
