/*
 * Renders one page of the home pager as either a full-page state or a grid of feed cards. The
 * pager calls invoke with each page index, and that index is mapped to a HomeMode. All feed
 * states, load jobs and request guards are MutableState holders owned by the caller and shared
 * between both pages. This object only reads them, or hands them to loadFeed and loadFeedForMode.
 * Card taps write the opened content or route into shared state for the caller to react to.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Implements the composable function type, so an instance can be passed straight to a pager as its
 * page content. Values without a MutableState wrapper are fixed when the instance is built. Only
 * the MutableState holders can show newer values to this instance.
 */
internal class HomeScreenHomeScreenClosure27x1x2x1x8(
    private val activePageStateDecision: TriptzPageStateDecision,
    private val homeRepository: HomeRepository,
    private val selectedContentSlug: String,
    private val contentFeedState: MutableState<HomeFeedPagingState<PublicContentPreview>>,
    private val contentLoadJob: MutableState<Job?>,
    private val contentRequestGuard: AppLoadRequestGuard,
    private val scope: CoroutineScope,
    private val routeFeedState: MutableState<HomeFeedPagingState<RoutePreview>>,
    private val routeLoadJob: MutableState<Job?>,
    private val routeRequestGuard: AppLoadRequestGuard,
    private val onLoginRequired: () -> Unit,
    private val contentCards: List<HomeFeedItem>,
    private val routeCards: List<HomeFeedItem>,
    private val contentGridState: LazyStaggeredGridState,
    private val routeGridState: LazyStaggeredGridState,
    private val pagerState: PagerState,
    private val bottomContentPadding: Dp,
    private val modeState: MutableState<HomeMode>,
    private val keywordState: MutableState<String>,
    private val selectedRegionState: MutableState<HomeSavedRegion>,
    private val openedContentState: MutableState<PublicContentPreview?>,
    private val openedRouteState: MutableState<RoutePreview?>
) : @Composable (PagerScope, Int) -> Unit {

    /**
     * The pager invokes this for each page it composes; pagerScope is not read.
     */
    @Composable
    override fun invoke(pagerScope: PagerScope, page: Int) {
        // The mode comes from the page index, not from modeState, so the page that isn't active
        // still shows its own feed while modeState points at the other mode.
        val pageMode = homeModeForPage(page)
        // A blocking page state replaces the grid only on the page of the active mode.
        if (pageMode == modeState.value && activePageStateDecision is TriptzPageStateDecision.Blocking) {
            // Retry reloads with refresh = true and clearLoadedItemsOnError = true. It passes
            // modeState rather than pageMode, which match at composition because this branch needs
            // pageMode to equal modeState.value.
            HomePageState(
                kind = activePageStateDecision.kind,
                mode = modeState.value,
                onRetry = {
                    loadFeed(
                        modeState = modeState,
                        homeRepository = homeRepository,
                        selectedContentSlug = selectedContentSlug,
                        contentRequestGuard = contentRequestGuard,
                        scope = scope,
                        keywordState = keywordState,
                        selectedRegionState = selectedRegionState,
                        contentFeedState = contentFeedState,
                        contentLoadJob = contentLoadJob,
                        routeRequestGuard = routeRequestGuard,
                        routeFeedState = routeFeedState,
                        routeLoadJob = routeLoadJob,
                        refresh = true,
                        clearLoadedItemsOnError = true
                    )
                },
                onLoginRequired = onLoginRequired,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Cards, feed state and grid state are all picked by the same pageMode test, so each
            // page keeps its own scroll position; any mode other than Content falls to the route
            // feed.
            val cards = if (pageMode == HomeMode.Content) contentCards else routeCards
            // Reading .value here subscribes this page to recomposition when the chosen feed's
            // state changes.
            val feedState = if (pageMode == HomeMode.Content) {
                contentFeedState.value
            } else {
                routeFeedState.value
            }
            val gridState = if (pageMode == HomeMode.Content) contentGridState else routeGridState
            // selected is true only for the pager's current page. Load-more passes pageMode and
            // reset = false, so reaching the end of either page asks for more of that page's own
            // feed, even if it is not the active mode.
            HomeFeedGridPage(
                mode = pageMode,
                cards = cards,
                feedState = feedState,
                gridState = gridState,
                selected = page == pagerState.currentPage,
                bottomContentPadding = bottomContentPadding,
                onOpenContent = { content -> openedContentState.value = content },
                onOpenRoute = { route -> openedRouteState.value = route },
                onLoadMore = {
                    loadFeedForMode(
                        homeRepository = homeRepository,
                        selectedContentSlug = selectedContentSlug,
                        contentRequestGuard = contentRequestGuard,
                        scope = scope,
                        keywordState = keywordState,
                        selectedRegionState = selectedRegionState,
                        contentFeedState = contentFeedState,
                        contentLoadJob = contentLoadJob,
                        routeRequestGuard = routeRequestGuard,
                        routeFeedState = routeFeedState,
                        routeLoadJob = routeLoadJob,
                        mode = pageMode,
                        reset = false
                    )
                }
            )
        }
    }
}
