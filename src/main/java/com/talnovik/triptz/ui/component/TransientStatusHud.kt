/*
 * Shows a short status overlay: a dark translucent rounded panel with a check icon in a faint
 * white circle, above a bold white message.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons

/** 短提示浮层 */
@Composable
fun TransientStatusHud(
  message: String,
  modifier: Modifier = Modifier,
  testTag: String = "triptz-status-hud"
) {
  // Clip comes before background so the 74%-opaque black fill follows the 22dp corners; padding
  // comes after it, so the fill also covers the padded area around the content.
  Column(
    modifier = modifier
      .clip(RoundedCornerShape(22.dp))
      .background(Color.Black.copy(alpha = 0.74f))
      .padding(horizontal = 26.dp, vertical = 22.dp)
      .testTag(testTag),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // Clipping to a circle before the 14% white fill turns the 36dp box into a round badge.
    Box(
      modifier = Modifier
        .size(36.dp)
        .clip(CircleShape)
        .background(Color.White.copy(alpha = 0.14f)),
      contentAlignment = Alignment.Center
    ) {
      // With a null content description, accessibility services skip the icon and read the message
      // text.
      TriptzBrandIcon(
        icon = TriptzBrandIcons.Check,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = Color.White
      )
    }
    // The message is shown unchanged, with no line limit or overflow handling set.
    Text(
      text = message,
      color = Color.White,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.labelLarge
    )
  }
}
