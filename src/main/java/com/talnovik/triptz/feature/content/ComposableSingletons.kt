/*
 * Holds ready-made composable icon lambdas as vals on one object, so each lambda is built once
 * when the object initializes and every use passes that same instance. Each one draws a single
 * TriptzBrandIcon with a Chinese content description and a tint, and some also set a size.
 */
package com.talnovik.triptz.feature.content

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

// 内容详情页中复用的图标 lambda 缓存（返回、分享、举报、关闭大图等）。
internal object ContentDetailScreenSingletons {
  /**
   * Back icon at default size. lambda_4 and lambda_8 draw the same thing, so an edit here does not
   * reach them.
   */
  internal val lambda_1: @Composable () -> Unit = {
    TriptzBrandIcon(
          TriptzBrandIcons.Back,
          "返回",
          tint = TriptzColors.textPrimary,
      )
  }

  /**
   * Share icon at default size. lambda_5 is the same icon fixed at 20dp.
   */
  internal val lambda_2: @Composable () -> Unit = {
    TriptzBrandIcon(
          TriptzBrandIcons.Share,
          "分享",
          tint = TriptzColors.textPrimary,
      )
  }

  /**
   * Flag icon labelled "举报" at default size. lambda_6 is its 20dp twin.
   */
  internal val lambda_3: @Composable () -> Unit = {
    TriptzBrandIcon(
          TriptzBrandIcons.Flag,
          "举报",
          tint = TriptzColors.textPrimary,
      )
  }

  /** This matches lambda_1; it is the back icon of the PGC top bar. */
  internal val lambda_4: @Composable () -> Unit = {
    TriptzBrandIcon(
          TriptzBrandIcons.Back,
          "返回",
          tint = TriptzColors.textPrimary,
      )
  }

  internal val lambda_5: @Composable () -> Unit = {
    TriptzBrandIcon(
          TriptzBrandIcons.Share,
          "分享",
          modifier = Modifier.size(20.dp),
          tint = TriptzColors.textPrimary,
      )
  }

  internal val lambda_6: @Composable () -> Unit = {
    TriptzBrandIcon(
          TriptzBrandIcons.Flag,
          "举报",
          modifier = Modifier.size(20.dp),
          tint = TriptzColors.textPrimary,
      )
  }

  /**
   * Unlike the other icons, this one uses white tint rather than a theme color.
   */
  internal val lambda_7: @Composable () -> Unit = {
    TriptzBrandIcon(
          TriptzBrandIcons.Close,
          "关闭大图",
          tint = Color.White,
      )
  }

  internal val lambda_8: @Composable () -> Unit = {
    TriptzBrandIcon(
          TriptzBrandIcons.Back,
          "返回",
          tint = TriptzColors.textPrimary,
      )
  }

  /**
   * At 16dp with tertiary tint, this is the smallest and dimmest icon. Its description differs
   * from lambda_3's.
   */
  internal val lambda_9: @Composable () -> Unit = {
    TriptzBrandIcon(
          TriptzBrandIcons.Flag,
          "举报评论",
          modifier = Modifier.size(16.dp),
          tint = TriptzColors.textTertiary,
      )
  }
}
