/*
 * Maps each layout to fixed dimensions for TriptzPageState: illustration size, minimum height,
 * horizontal and vertical padding, and the spacing before the text block and the button. The when
 * is exhaustive with no else branch, so a new layout value will not compile until it gets a branch
 * here. Every field shrinks step by step from Full through Section to Compact.
 */
@file:JvmName("TriptzPageStateLayoutKt")

package com.talnovik.triptz.ui.brand

import androidx.compose.ui.unit.dp

fun TriptzPageStateLayout.resolveSpec(): TriptzPageStateLayoutSpec =
    when (this) {
        TriptzPageStateLayout.Full ->
            TriptzPageStateLayoutSpec(
                illustrationSize = 184.dp,
                minimumHeight = 360.dp,
                horizontalPadding = 28.dp,
                verticalPadding = 40.dp,
                contentSpacing = 18.dp,
            )
        TriptzPageStateLayout.Section ->
            TriptzPageStateLayoutSpec(
                illustrationSize = 144.dp,
                minimumHeight = 280.dp,
                horizontalPadding = 24.dp,
                verticalPadding = 28.dp,
                contentSpacing = 16.dp,
            )
        TriptzPageStateLayout.Compact ->
            TriptzPageStateLayoutSpec(
                illustrationSize = 104.dp,
                minimumHeight = 208.dp,
                horizontalPadding = 18.dp,
                verticalPadding = 20.dp,
                contentSpacing = 12.dp,
            )
    }
