/*
 * Wraps screen content in a Material 3 pull-to-refresh box and draws a branded pill indicator
 * whose text follows the pull progress. TriptzPullToRefreshContainer remembers one
 * PullToRefreshState and hands it, together with the refreshing flag, to
 * TriptzPullToRefreshIndicator. On each recomposition the indicator reads distanceFraction and
 * gets its pull, release or refreshing text from resolvePullToRefreshLabel. When disabled, the
 * content sits in a plain Box with the same test tag, and no refresh box or indicator is composed.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Refreshing takes priority over distance. Otherwise a fraction of 1 or more, meaning the pull has
 * reached the threshold, selects the release text. For example, 0.6 gives pull, 1.2 gives release,
 * and 0.3 while refreshing gives refreshing.
 */
fun resolvePullToRefreshLabel(
  distanceFraction: Float,
  isRefreshing: Boolean,
  strings: TriptzPullToRefreshStrings,
): String = when {
  isRefreshing -> strings.refreshing
  distanceFraction >= 1f -> strings.release
  else -> strings.pull
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TriptzPullToRefreshContainer(
  refreshing: Boolean,
  onRefresh: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  strings: TriptzPullToRefreshStrings = TriptzPullToRefreshStrings(),
  insets: WindowInsets = WindowInsets.statusBars,
  distance: Dp = 8.dp,
  testTag: String = "triptz-pull-refresh",
  content: @Composable BoxScope.() -> Unit,
) {
  // The state is remembered only in the enabled branch, so after enabled goes from false back to
  // true a fresh state is created.
  if (!enabled) {
    Box(modifier = modifier.testTag(testTag), contentAlignment = Alignment.TopStart) {
      content()
    }
    return
  }
  // The box and the indicator must share this one state instance, so the label follows the same
  // gesture that the box handles.
  val state = rememberPullToRefreshState()
  PullToRefreshBox(
    isRefreshing = refreshing,
    onRefresh = onRefresh,
    modifier = modifier.testTag(testTag),
    state = state,
    indicator = {
      TriptzPullToRefreshIndicator(
        state = state,
        isRefreshing = refreshing,
        strings = strings,
        insets = insets,
        distance = distance,
        testTag = testTag,
      )
    },
    content = content,
  )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TriptzPullToRefreshIndicator(
  state: PullToRefreshState,
  isRefreshing: Boolean,
  strings: TriptzPullToRefreshStrings,
  insets: WindowInsets,
  distance: Dp,
  testTag: String,
  modifier: Modifier = Modifier,
) {
  // Nothing is drawn while idle with no pull. Once refreshing, the pill stays visible even after
  // the fraction settles back to 0.
  if (!isRefreshing && state.distanceFraction <= 0f) return
  val label = resolvePullToRefreshLabel(state.distanceFraction, isRefreshing, strings)
  // A 999.dp corner radius turns the row into a pill. stateDescription exposes the label to
  // accessibility services, and the tag becomes, for example, "triptz-pull-refresh-indicator".
  Row(
    modifier = modifier
      .triptzStatusBarSafeTopPadding(top = distance, insets = insets)
      .clip(RoundedCornerShape(999.dp))
      .background(TriptzColors.backgroundPrimary)
      .semantics { stateDescription = label }
      .padding(horizontal = 14.dp, vertical = 9.dp)
      .testTag("$testTag-indicator"),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // A spinner is shown while refreshing and a static refresh icon while pulling. The icon has no
    // content description because the label text already carries the meaning.
    if (isRefreshing) {
      CircularProgressIndicator(
        modifier = Modifier.size(16.dp),
        color = TriptzColors.brandGreen,
        strokeWidth = 2.dp,
      )
    } else {
      TriptzBrandIcon(
        icon = TriptzBrandIcons.Refresh,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = TriptzColors.brandGreen,
      )
    }
    Text(
      label,
      color = TriptzColors.brandGreenDark,
      fontWeight = FontWeight.SemiBold,
      style = MaterialTheme.typography.labelSmall,
    )
  }
}
