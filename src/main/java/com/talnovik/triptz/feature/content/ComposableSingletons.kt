package com.talnovik.triptz.feature.content

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

// 内容详情页中复用的图标 lambda 缓存（返回、分享、举报、关闭大图等）。
object `ComposableSingletons$ContentDetailScreenKt` {
  /**
   * The integer is the group key Compose uses to identify this lambda across recompositions, so
   * each instance needs its own value. Passing false means the lambda is not tracked, because it
   * reads no outside state.
   */
  internal val lambda_1 = composableLambdaInstance(-529211298, false, @Composable {
    TriptzBrandIcon(
          TriptzBrandIcons.Back,
          "返回",
          tint = TriptzColors.textPrimary,
      )
  })

  internal val lambda_2 = composableLambdaInstance(-1423620916, false, @Composable {
    TriptzBrandIcon(
          TriptzBrandIcons.Share,
          "分享",
          tint = TriptzColors.textPrimary,
      )
  })

  internal val lambda_3 = composableLambdaInstance(769115893, false, @Composable {
    TriptzBrandIcon(
          TriptzBrandIcons.Flag,
          "举报",
          tint = TriptzColors.textPrimary,
      )
  })

  /**
   * This matches lambda_1 but has a separate key, so each use site keeps its own composition
   * group.
   */
  internal val lambda_4 = composableLambdaInstance(-678453762, false, @Composable {
    TriptzBrandIcon(
          TriptzBrandIcons.Back,
          "返回",
          tint = TriptzColors.textPrimary,
      )
  })

  /**
   * This is the same share icon as lambda_2, pinned to 20.dp instead of the icon's default size.
   */
  internal val lambda_5 = composableLambdaInstance(-616308244, false, @Composable {
    TriptzBrandIcon(
          TriptzBrandIcons.Share,
          "分享",
          modifier = Modifier.size(20.dp),
          tint = TriptzColors.textPrimary,
      )
  })

  internal val lambda_6 = composableLambdaInstance(389729365, false, @Composable {
    TriptzBrandIcon(
          TriptzBrandIcons.Flag,
          "举报",
          modifier = Modifier.size(20.dp),
          tint = TriptzColors.textPrimary,
      )
  })

  /**
   * The tint is fixed white rather than a theme colour, so it stays the same under any theme.
   */
  internal val lambda_7 = composableLambdaInstance(13412390, false, @Composable {
    TriptzBrandIcon(
          TriptzBrandIcons.Close,
          "关闭大图",
          tint = Color.White,
      )
  })

  internal val lambda_8 = composableLambdaInstance(724467487, false, @Composable {
    TriptzBrandIcon(
          TriptzBrandIcons.Back,
          "返回",
          tint = TriptzColors.textPrimary,
      )
  })

  /**
   * The smaller size and tertiary tint make this a lower-emphasis control than the page-level
   * report icon.
   */
  internal val lambda_9 = composableLambdaInstance(-1947449391, false, @Composable {
    TriptzBrandIcon(
          TriptzBrandIcons.Flag,
          "举报评论",
          modifier = Modifier.size(16.dp),
          tint = TriptzColors.textTertiary,
      )
  })
}
