/*
 * Collects a Boolean flow and, on each true value, starts a feed load through loadFeed, passing
 * the shared home screen state as MutableState holders rather than their current values. The
 * content feed and the route feed each get their own request guard, feed state holder and load job
 * holder. selectedContentSlug is the only plain value, fixed when the collector is built.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.route.RoutePreview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class HomeScreenHomeScreenClosure24x1x2(
    private val modeDelegate: MutableState<HomeMode>,
    private val homeRepository: HomeRepository,
    private val selectedContentSlug: String,
    private val contentRequestGuard: AppLoadRequestGuard,
    private val scope: CoroutineScope,
    private val keywordDelegate: MutableState<String>,
    private val selectedRegionDelegate: MutableState<HomeSavedRegion>,
    private val contentFeedStateDelegate: MutableState<HomeFeedPagingState<PublicContentPreview>>,
    private val contentLoadJobDelegate: MutableState<Job?>,
    private val routeRequestGuard: AppLoadRequestGuard,
    private val routeFeedStateDelegate: MutableState<HomeFeedPagingState<RoutePreview>>,
    private val routeLoadJobDelegate: MutableState<Job?>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // Only true emissions load the feed, and a false emission does nothing. refresh is false,
        // so a fresh cached page is used as it is.
        if (value) {
            // Because holders are passed rather than values, mode, keyword and region are read as
            // they stand when the true value arrives, not when this collector was built.
            loadFeed(
                modeState = modeDelegate,
                homeRepository = homeRepository,
                selectedContentSlug = selectedContentSlug,
                contentRequestGuard = contentRequestGuard,
                scope = scope,
                keywordState = keywordDelegate,
                selectedRegionState = selectedRegionDelegate,
                contentFeedState = contentFeedStateDelegate,
                contentLoadJob = contentLoadJobDelegate,
                routeRequestGuard = routeRequestGuard,
                routeFeedState = routeFeedStateDelegate,
                routeLoadJob = routeLoadJobDelegate,
                refresh = false,
            )
        }
    }
}
