/*
 * Lays out a screen as a full-size, top-start column with a background colour. The column is
 * padded first for the soft keyboard and then by the caller's padding.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun ScreenScaffold(
  modifier: Modifier = Modifier,
  containerColor: Color = MaterialTheme.colorScheme.background,
  contentPadding: PaddingValues = PaddingValues(),
  content: @Composable () -> Unit
) {
  // The background is drawn before both paddings, so the colour also fills the area under the
  // keyboard, and contentPadding sits inside the keyboard inset.
  Column(
    modifier = modifier
      .fillMaxSize()
      .background(containerColor)
      .imePadding()
      .padding(contentPadding),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    content()
  }
}
