/*
 * Draws the home screen's main column as a composable that takes a BoxScope. From top to bottom it
 * shows a header, an optional location permission banner, a category filter bar, an inline error
 * row with a retry action, and a horizontal pager that fills the rest of the height. Every
 * constructor value is fixed for one instance. Changes go through the shared MutableState holders:
 * callbacks write to them, and this function reads several during composition, so writes made
 * elsewhere recompose it. Mode changes close the search input and the region panel, set the mode,
 * and then ask the pager to move. Retry and paging both call loadFeed with the same holders, job
 * slots and request guards.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision
import com.talnovik.triptz.ui.component.PermissionPurposeBanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Each property is a value or holder passed in by the enclosing home screen. The MutableState
 * properties are shared with that screen and with the page content class, so one write reaches
 * every reader. The plain values and lists only change when a new instance is built.
 */
internal class HomeScreenHomeScreenClosure27x1x2(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val showLocationPermissionNotice: Boolean,
    private val onUseCurrentLocation: () -> Unit,
    private val onDismissLocationPermissionNotice: () -> Unit,
    private val categories: List<String>,
    private val selectedCategory: String,
    private val activePageStateDecision: TriptzPageStateDecision,
    private val activeFeedState: HomeFeedPagingState<*>,
    private val homeRepository: HomeRepository,
    private val selectedContentSlug: String,
    private val contentFeedState: MutableState<HomeFeedPagingState<PublicContentPreview>>,
    private val contentLoadJobState: MutableState<Job?>,
    private val contentRequestGuard: AppLoadRequestGuard,
    private val routeFeedState: MutableState<HomeFeedPagingState<RoutePreview>>,
    private val routeLoadJobState: MutableState<Job?>,
    private val routeRequestGuard: AppLoadRequestGuard,
    private val modeState: MutableState<HomeMode>,
    private val selectedRegionState: MutableState<HomeSavedRegion>,
    private val regionPanelVisibleState: MutableState<Boolean>,
    private val searchVisibleState: MutableState<Boolean>,
    private val keywordState: MutableState<String>,
    private val requestedPagerPageState: MutableState<Int?>,
    private val pagerAnimationJobState: MutableState<Job?>,
    private val selectedContentCategoryState: MutableState<String>,
    private val selectedRouteCategoryState: MutableState<String>,
    private val onLoginRequired: () -> Unit,
    private val contentCards: List<HomeFeedItem>,
    private val routeCards: List<HomeFeedItem>,
    private val contentGridState: LazyStaggeredGridState,
    private val routeGridState: LazyStaggeredGridState,
    private val bottomContentPadding: Dp,
    private val openedContentState: MutableState<PublicContentPreview?>,
    private val openedRouteState: MutableState<RoutePreview?>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // These locals shadow the properties with the same values. The lambdas below then capture
        // local vals and not this instance, and the remember keys name the exact values each
        // lambda depends on.
        val keyboardController = keyboardController
        val focusManager = focusManager
        val scope = scope
        val pagerState = pagerState
        val showLocationPermissionNotice = showLocationPermissionNotice
        val onUseCurrentLocation = onUseCurrentLocation
        val onDismissLocationPermissionNotice = onDismissLocationPermissionNotice
        val categories = categories
        val selectedCategory = selectedCategory
        val activePageStateDecision = activePageStateDecision
        val activeFeedState = activeFeedState
        val homeRepository = homeRepository
        val selectedContentSlug = selectedContentSlug
        val contentFeedState = contentFeedState
        val contentLoadJobState = contentLoadJobState
        val contentRequestGuard = contentRequestGuard
        val routeFeedState = routeFeedState
        val routeLoadJobState = routeLoadJobState
        val routeRequestGuard = routeRequestGuard
        val modeState = modeState
        val selectedRegionState = selectedRegionState
        val regionPanelVisibleState = regionPanelVisibleState
        val searchVisibleState = searchVisibleState
        val keywordState = keywordState
        val requestedPagerPageState = requestedPagerPageState
        val pagerAnimationJobState = pagerAnimationJobState
        val selectedContentCategoryState = selectedContentCategoryState
        val selectedRouteCategoryState = selectedRouteCategoryState
        val onLoginRequired = onLoginRequired
        val contentCards = contentCards
        val routeCards = routeCards
        val contentGridState = contentGridState
        val routeGridState = routeGridState
        val bottomContentPadding = bottomContentPadding
        val openedContentState = openedContentState
        val openedRouteState = openedRouteState
        // Reading .value here during composition subscribes this function to these five holders. A
        // write to any of them, such as the mode set in onModeChange, recomposes the column with
        // the new values.
        val selectedMode = modeState.value
        val selectedRegionName = selectedRegionState.value.name
        val isRegionOpen = regionPanelVisibleState.value
        val isSearchVisible = searchVisibleState.value
        val keyword = keywordState.value
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header only gets snapshot values plus callbacks. It changes screen state solely
            // through the callbacks, which write to the holders captured here.
            HomeHeader(
                mode = selectedMode,
                regionName = selectedRegionName,
                isRegionOpen = isRegionOpen,
                searchVisible = isSearchVisible,
                keyword = keyword,
                onToggleRegion = remember {
                    {
                        // This only ever sets the panel to visible, never back. The panel is
                        // hidden in onModeChange. The remember has no keys, which is enough
                        // because the lambda writes through a holder and keeps no state value.
                        regionPanelVisibleState.value = true
                    }
                },
                onModeChange = remember(keyboardController, focusManager, scope, pagerState) {
                    { nextMode: HomeMode ->
                        settleSearchInput(
                            keyboardController = keyboardController,
                            focusManager = focusManager,
                        )
                        // The steps run in this order: the search input is settled first, then the
                        // region panel is closed, so a mode switch never leaves the panel open
                        // over the new mode's feed.
                        regionPanelVisibleState.value = false
                        // The mode is written before the pager is asked to move. requestPagerPage
                        // receives modeState and the page from homeModePage(nextMode), together
                        // with the pending page and animation job holders, so it sees the new mode
                        // while it works.
                        modeState.value = nextMode
                        requestPagerPage(
                            scope = scope,
                            requestedPagerPageState = requestedPagerPageState,
                            pagerAnimationJobState = pagerAnimationJobState,
                            pagerState = pagerState,
                            modeState = modeState,
                            targetPage = homeModePage(nextMode),
                            immediate = false,
                        )
                    }
                },
                onToggleSearch = remember {
                    {
                        // The current value is read from the holder at click time and not taken
                        // from the isSearchVisible snapshot. Two quick taps therefore flip the
                        // state twice, even before a recomposition.
                        searchVisibleState.value = !searchVisibleState.value
                    }
                },
                onKeywordChange = remember {
                    { updatedKeyword: String ->
                        keywordState.value = updatedKeyword
                    }
                },
                onSubmitKeyword = remember(keyboardController, focusManager) {
                    // Submitting is handled by a separate class built from the keyboard controller
                    // and focus manager. It is built again only when one of these two keys
                    // changes.
                    HomeScreenHomeScreenClosure27x1x2x1x5x1(keyboardController, focusManager)
                },
            )
            // The banner appears only while showLocationPermissionNotice is true. Its action and
            // dismiss callbacks are passed straight through, so the caller decides what granting
            // or dismissing does to that flag.
            if (showLocationPermissionNotice) {
                PermissionPurposeBanner(
                    icon = TriptzIconSource.Material(Icons.Outlined.LocationOn),
                    title = "位置权限使用说明",
                    description = "仅在你主动开启后获取当前位置，用于切换当前城市并筛选当地内容与路线。",
                    actionLabel = "使用定位",
                    onActionClick = onUseCurrentLocation,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    onDismiss = onDismissLocationPermissionNotice,
                    testTag = "home-location-permission-purpose",
                )
            }
            // The filter bar shows the category selected for the current mode. A selection is
            // stored per mode, so content and routes each keep their own category.
            HomeFilterBar(
                categories = categories,
                selectedCategory = selectedCategory,
                onCategorySelected = remember(keyboardController, focusManager) {
                    { category: String ->
                        settleSearchInput(
                            keyboardController = keyboardController,
                            focusManager = focusManager,
                        )
                        // The mode is read from the holder when the click happens. Content writes
                        // the content category. Every other HomeMode value writes the route
                        // category.
                        if (modeState.value == HomeMode.Content) {
                            selectedContentCategoryState.value = category
                        } else {
                            selectedRouteCategoryState.value = category
                        }
                    }
                },
            )
            // Both conditions must hold. A Content decision with a null inlineErrorMessage shows
            // no row, and a non-Content decision shows no row even when a message is set.
            if (
                activePageStateDecision is TriptzPageStateDecision.Content &&
                activeFeedState.inlineErrorMessage != null
            ) {
                // The retry lambda is rebuilt when any of its nine keys changes. modeState,
                // keywordState and selectedRegionState are not keys because they are stable
                // holders whose current values are only read when loadFeed runs.
                HomeInlineState(
                    message = activeFeedState.inlineErrorMessage,
                    onRetry = remember(
                        homeRepository,
                        selectedContentSlug,
                        contentFeedState,
                        contentLoadJobState,
                        contentRequestGuard,
                        scope,
                        routeFeedState,
                        routeLoadJobState,
                        routeRequestGuard,
                    ) {
                        {
                            // Retry runs a refresh with refresh = true and clearLoadedItemsOnError
                            // = true. If this reload fails too, the items loaded earlier are
                            // cleared rather than kept. The content and route guards, job slots
                            // and feed holders are all passed, so loadFeed can pick the feed for
                            // the current mode.
                            loadFeed(
                                modeState = modeState,
                                homeRepository = homeRepository,
                                selectedContentSlug = selectedContentSlug,
                                contentRequestGuard = contentRequestGuard,
                                scope = scope,
                                keywordState = keywordState,
                                selectedRegionState = selectedRegionState,
                                contentFeedState = contentFeedState,
                                contentLoadJob = contentLoadJobState,
                                routeRequestGuard = routeRequestGuard,
                                routeFeedState = routeFeedState,
                                routeLoadJob = routeLoadJobState,
                                refresh = true,
                                clearLoadedItemsOnError = true,
                            )
                        }
                    },
                )
            }
            // weight(1f) lets the pager take all the height left after the header, notice, filter
            // bar and error row. The page content gets the same shared state holders, so paging
            // and reloads inside a page update what this screen reads. The page content is invoked
            // through its class, as a class implementing a composable function type gets no
            // working generic invoke bridge to be passed as the lambda itself.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("home-feed-pager"),
                pageContent = { page -> HomeScreenHomeScreenClosure27x1x2x1x8(
                    activePageStateDecision,
                    homeRepository,
                    selectedContentSlug,
                    contentFeedState,
                    contentLoadJobState,
                    contentRequestGuard,
                    scope,
                    routeFeedState,
                    routeLoadJobState,
                    routeRequestGuard,
                    onLoginRequired,
                    contentCards,
                    routeCards,
                    contentGridState,
                    routeGridState,
                    pagerState,
                    bottomContentPadding,
                    modeState,
                    keywordState,
                    selectedRegionState,
                    openedContentState,
                    openedRouteState,
                ).invoke(this, page) },
            )
        }
    }
}
