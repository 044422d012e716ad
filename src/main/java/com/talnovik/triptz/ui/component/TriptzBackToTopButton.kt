/*
 * Shows a 44 dp circular back-to-top button pinned to the right edge, placed about three quarters
 * of the way down the available height and kept above a bottom clearance band. The caller controls
 * visibility and the click action, and the button slides, fades and scales in and out through the
 * shared enter and exit transitions.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

val ScrollChromeThreshold = 48.dp

/**
 * The slide starts half the button's height below its resting spot. The fade runs 160 ms against
 * 200 ms for slide and scale, so the button is fully opaque before it stops moving; the exit
 * mirrors this.
 */
private val scrollChromeEnter: EnterTransition =
  slideInVertically(tween(200)) { it / 2 } +
    fadeIn(tween(160)) +
    scaleIn(tween(200), initialScale = 0.92f)

private val scrollChromeExit: ExitTransition =
  slideOutVertically(tween(200)) { it / 2 } +
    fadeOut(tween(160)) +
    scaleOut(tween(200), targetScale = 0.92f)

@Composable
fun TriptzBackToTopButton(
  visible: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier
) {
  // The vertical offset is derived from the BoxWithConstraints receiver (maxHeight).
  BoxWithConstraints(modifier = modifier.fillMaxSize()) {
    val minGap = 16.dp
    // 132 dp is kept clear at the bottom; the added 44 dp equals the button's size.
    val navClearance = 88.dp + 44.dp
    // Subtracting 22 dp, half the button, centres it on the 75% line.
    val targetY = maxHeight * 0.75f - 22.dp
    // The upper bound is raised to at least minGap so coerceIn never gets max below min. At
    // maxHeight 800 dp the offset is 578 dp. At 140 dp the target is 83 dp but the bound (8 dp)
    // lifts to 16 dp, giving 16 dp.
    val baseOffsetY = targetY.coerceIn(
      minGap,
      (maxHeight - navClearance).coerceAtLeast(minGap)
    )

    AnimatedVisibility(
      visible = visible,
      modifier = Modifier
        .align(Alignment.TopEnd)
        .padding(end = 16.dp)
        .offset(y = baseOffsetY),
      enter = scrollChromeEnter,
      exit = scrollChromeExit
    ) {
      Surface(
        modifier = Modifier
          .size(44.dp)
          .testTag("back-to-top"),
        shape = CircleShape,
        color = TriptzColors.backgroundPrimary.copy(alpha = 0.82f),
        shadowElevation = 6.dp,
        border = BorderStroke(0.75.dp, TriptzColors.borderLight)
      ) {
        IconButton(onClick = onClick) {
          Icon(
            imageVector = Icons.Filled.KeyboardArrowUp,
            contentDescription = null,
            tint = TriptzColors.fontAndIconDefault,
            modifier = Modifier.size(22.dp)
          )
        }
      }
    }
  }
}
