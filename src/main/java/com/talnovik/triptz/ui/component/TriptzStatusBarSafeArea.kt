package com.talnovik.triptz.ui.component

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Pads the top by the top part of [insets] (the status bar by default), then by [top].
 */
@Composable
fun Modifier.triptzStatusBarSafeTopPadding(
  top: Dp,
  insets: WindowInsets = WindowInsets.statusBars
): Modifier = this
  .windowInsetsPadding(insets.only(WindowInsetsSides.Top))
  .padding(top = top)
