/*
 * Holds two spacing values, each sized as its number times 4dp.
 */
package com.talnovik.triptz.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing scale in 4dp steps: spaceN is N * 4dp.
 */
object Spacing {
    val space2 = 8.dp
    val space6 = 24.dp
}
