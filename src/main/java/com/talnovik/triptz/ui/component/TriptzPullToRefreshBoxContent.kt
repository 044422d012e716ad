package com.talnovik.triptz.ui.component

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Content of the pull-to-refresh box: the indicator pinned to the top center. */
internal fun triptzPullToRefreshBoxContent(
  state: PullToRefreshState,
  isRefreshing: Boolean,
  strings: TriptzPullToRefreshStrings,
  indicatorInsets: WindowInsets,
  indicatorTopPadding: Dp,
  testTag: String
): @Composable BoxScope.() -> Unit = {
  TriptzPullToRefreshIndicator(
    state = state,
    isRefreshing = isRefreshing,
    strings = strings,
    insets = indicatorInsets,
    distance = indicatorTopPadding,
    testTag = testTag,
    modifier = Modifier.align(Alignment.TopCenter)
  )
}
