/*
 * Composes the home tab from remembered state objects, which it hands as MutableState to top-level
 * helpers. A query change runs loadFeed, which routes through loadFeedForMode to loadContentFeed
 * or loadRouteFeed. Each of those marks its HomeFeedPagingState as loading, takes a request id
 * from its own AppLoadRequestGuard, cancels the previous job and launches a new one on the
 * composition scope. The pager's settled page sets the mode, and requestPagerPage holds a pending
 * page so that programmatic moves are not undone midway. Opening a card sets an opened state whose
 * detail screen is drawn over the feeds, and grid scrolling drives the tab bar and the back-to-top
 * button.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.feature.content.ContentAuthorPreview
import com.talnovik.triptz.feature.content.ContentRepository
import com.talnovik.triptz.feature.content.OpenCmsCategoryNode
import com.talnovik.triptz.feature.content.PublicContentDetailScreen
import com.talnovik.triptz.feature.content.PublicContentKind
import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.region.AdministrativeRegionPickerSheet
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.region.toAdministrativeRegionFullName
import com.talnovik.triptz.feature.route.RouteDetailScreen
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.feature.route.RouteRepository
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.trip.TripRepository
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.resolveTriptzPageStateDecision
import com.talnovik.triptz.ui.component.ScreenScaffold
import com.talnovik.triptz.ui.component.ScrollChromeThreshold
import com.talnovik.triptz.ui.component.TriptzBackToTopButton
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.theme.TriptzColors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The home tab: the content feed and the public route feed side by side in a pager, both filtered
 * by the home region, a keyword and a category. The region comes from [savedRegion], else the
 * located city, else the national view; picking one in the region sheet reports it through
 * [onRegionSelected].
 */
@Composable
fun HomeScreen(
    homeRepository: HomeRepository,
    contentRepository: ContentRepository,
    regionRepository: RegionRepository,
    routeRepository: RouteRepository,
    tripRepository: TripRepository,
    safetyRepository: SafetyRepository,
    savedRegion: HomeSavedRegion?,
    autoLocatedRegion: ResolvedCity?,
    showLaunchPlaceholder: Boolean,
    initialDestination: HomeInitialDestination?,
    isLoggedIn: Boolean,
    pendingRecoveryAction: AuthRecoveryAction.Home?,
    onLoginRequired: () -> Unit,
    onRecoveryActionHandled: (AuthRecoveryAction.Home) -> Unit,
    onSecondaryPresentedChanged: (Boolean) -> Unit,
    onTabBarHiddenChanged: (Boolean) -> Unit,
    onBusinessBackHandlerChanged: (HomeBusinessBackHandler?) -> Unit,
    onRegionSelected: (HomeSavedRegion) -> Unit,
    showLocationPermissionNotice: Boolean,
    bottomContentPadding: Dp,
    onUseCurrentLocation: () -> Unit,
    onDismissLocationPermissionNotice: () -> Unit,
) {
    // Jobs launched on this scope (feed loads, pager moves and back-to-top) are cancelled when
    // HomeScreen leaves the composition.
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Scroll offsets are measured in pixels, so the threshold is converted with the current
    // density; toInt truncates, so 60.9 px becomes 60.
    val scrollChromeThresholdPx = with(LocalDensity.current) {
        ScrollChromeThreshold.toPx().toInt()
    }
    // Kept as a state object rather than a plain value, because requestPagerPage, loadFeed and the
    // pager collector read or write it outside this function.
    val modeState = remember { mutableStateOf(HomeMode.Content) }
    val mode by modeState
    // The initial value is computed only once; after that, the effect below and the region sheet
    // are its only writers.
    val selectedRegionState = remember {
        mutableStateOf(homeRegionFor(savedRegion, autoLocatedRegion))
    }
    val selectedRegion by selectedRegionState
    // The shell owns the saved region; whenever it or the located city changes, the screen follows.
    LaunchedEffect(savedRegion, autoLocatedRegion) {
        selectedRegionState.value = homeRegionFor(savedRegion, autoLocatedRegion)
    }
    // The region sheet shows while this is true; the sheet's onDismiss sets it back to false.
    val regionPanelVisibleState = remember { mutableStateOf(false) }
    // The business back handler reads this when back is pressed rather than capturing it, so
    // toggling search does not recreate the handler.
    val searchVisibleState = remember { mutableStateOf(false) }
    val keywordState = remember { mutableStateOf("") }
    val keyword by keywordState
    // Non-null while a programmatic pager move is on its way to this page; requestPagerPage sets
    // it and clears it.
    val requestedPagerPageState = remember { mutableStateOf<Int?>(null) }
    // Holds the running pager move, so that a newer request can cancel it.
    val pagerAnimationJobState = remember { mutableStateOf<Job?>(null) }
    // Each mode keeps its own category, so switching feeds keeps both selections; both start at
    // HomeAllCategory.
    val selectedContentCategoryState = remember { mutableStateOf(HomeAllCategory) }
    val selectedRouteCategoryState = remember { mutableStateOf(HomeAllCategory) }
    val showBackToTopState = remember { mutableStateOf(false) }
    val showBackToTop by showBackToTopState
    // Opening a card only records it here; the content and route detail screens read these.
    val openedContentState = remember { mutableStateOf<PublicContentPreview?>(null) }
    val openedRouteState = remember { mutableStateOf<RoutePreview?>(null) }

    // An opened content or route covers the feeds as a secondary screen, without the tab bar.
    val contentDetailPresented = openedContentState.value != null || openedRouteState.value != null
    // A shared route link opens that route's detail; the detail loads it by its slug.
    LaunchedEffect(pendingRecoveryAction) {
        // Both effects restart on every new action. The as? cast lets each one act only on its own
        // kind and skip null or other actions.
        val action = pendingRecoveryAction as? AuthRecoveryAction.RoutePublicDetail ?: return@LaunchedEffect
        openedRouteState.value = sharedRoutePlaceholder(action.slug)
        // Each effect reports only the kind it handled; the other effect reports its own.
        onRecoveryActionHandled(action)
    }
    // A shared content link opens that content's detail; the detail loads it by its id.
    LaunchedEffect(pendingRecoveryAction) {
        val action = pendingRecoveryAction as? AuthRecoveryAction.ContentPublicDetail ?: return@LaunchedEffect
        openedContentState.value = sharedContentPlaceholder(action.id)
        onRecoveryActionHandled(action)
    }
    // Restarts only when the flag flips, so the shell hears each change once; the same flag both
    // hides and shows the tab bar.
    LaunchedEffect(contentDetailPresented) {
        onSecondaryPresentedChanged(contentDetailPresented)
        onTabBarHiddenChanged(contentDetailPresented)
    }

    // Content categories come from the CMS category tree; without it only "全部" is offered.
    val contentCategoryNodesState = remember(contentRepository) {
        mutableStateOf<List<OpenCmsCategoryNode>>(emptyList())
    }
    LaunchedEffect(contentRepository) {
        // A failure is dropped and not retried here. The list then stays empty and only
        // HomeAllCategory is offered until the repository changes.
        runCatching { contentRepository.getOpenCmsCategoryTree() }
            .onSuccess { contentCategoryNodesState.value = it }
    }

    // Both feeds start from whatever the launch warmup left in the repository cache.
    val contentRequestGuard = remember(homeRepository) { AppLoadRequestGuard() }
    val routeRequestGuard = remember(homeRepository) { AppLoadRequestGuard() }
    // Seeded from the region at first composition only; a later region change reaches the feed
    // through the load effect, not by seeding again.
    val contentFeedState = remember(homeRepository) {
        mutableStateOf(seedContentFeedState(homeRepository, selectedRegionState.value.code))
    }
    val routeFeedState = remember(homeRepository) {
        mutableStateOf(seedRouteFeedState(homeRepository, selectedRegionState.value.code))
    }
    // Each holds its feed's running load, so the next load can cancel it first.
    val contentLoadJobState = remember { mutableStateOf<Job?>(null) }
    val routeLoadJobState = remember { mutableStateOf<Job?>(null) }

    val selectedContentCategory = selectedContentCategoryState.value
    val selectedRouteCategory = selectedRouteCategoryState.value
    // Matches the selected name against the loaded category nodes. HomeAllCategory, a tree that
    // has not loaded, or a name that no node has all give an empty slug, which the loads send as
    // no category. If two nodes share a name, the first one wins.
    val selectedContentSlug = contentCategoryNodesState.value
        .firstOrNull { it.name == selectedContentCategory }
        ?.slug
        .orEmpty()
    val routeItems = routeFeedState.value.items
    // Example in route mode: loaded routes tagged [a, b] and [b, c], with d selected, give
    // HomeAllCategory, a, b, c, d. distinct keeps first occurrences, so HomeAllCategory stays
    // first.
    val categories = if (mode == HomeMode.Content) {
        listOf(HomeAllCategory) + contentCategoryNodesState.value.map { it.name }
    } else {
        // Route categories are the tags of the loaded routes, filtered here on the device; the
        // selected one stays listed even when the loaded routes no longer carry it.
        (listOf(HomeAllCategory) + routeItems.flatMap { it.tags } + selectedRouteCategory).distinct()
    }
    val selectedCategory = if (mode == HomeMode.Content) selectedContentCategory else selectedRouteCategory
    // Content needs no filtering here, since its category is sent to the server as the slug.
    val contentCards = contentFeedState.value.items.map { HomeFeedItem.Content(it) }
    // Only loaded routes are filtered, so a tag whose routes sit on later pages shows fewer cards
    // until those pages load. The result is also de-duplicated before wrapping.
    val routeCards = routeItems
        .filter { selectedRouteCategory == HomeAllCategory || selectedRouteCategory in it.tags }
        .distinctBy(HomeScreenHomeScreenClosure26x1x1x1)
        .map { HomeFeedItem.Route(it) }

    // Starts on the page of the initial mode; the page count comes from HomeModePageCount.
    val pagerState = rememberPagerState(initialPage = homeModePage(mode)) { HomeModePageCount }
    val contentGridState = rememberLazyStaggeredGridState()
    val routeGridState = rememberLazyStaggeredGridState()
    // Changes with the mode, which restarts the scroll effect below on the newly active grid.
    val activeGridState = if (mode == HomeMode.Content) contentGridState else routeGridState

    // settledPage changes only when a scroll comes to rest, so each resting page reaches the
    // collector once, together with the pending page request and the mode state.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }
            .collect(HomeScreenHomeScreenClosure20x1x2(requestedPagerPageState, modeState))
    }

    LaunchedEffect(activeGridState) {
        // Both start from the grid's current position, so the first emission is compared with
        // where the grid already was, not with the top.
        val previousIndex = AtomicReference<Int?>(activeGridState.firstVisibleItemIndex)
        val previousOffset = AtomicReference<Int?>(activeGridState.firstVisibleItemScrollOffset)
        // distinctUntilChanged drops repeated positions, so the collector sees only real moves. It
        // also receives the pixel threshold, the tab bar callback and the back-to-top state.
        snapshotFlow { activeGridState.firstVisibleItemIndex to activeGridState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect(
                HomeScreenHomeScreenClosure15x1x2(
                    onTabBarHiddenChanged,
                    previousIndex,
                    previousOffset,
                    scrollChromeThresholdPx,
                    showBackToTopState,
                ),
            )
    }

    // Hiding the search field is the home tab's own back step.
    val businessBackHandler: HomeBusinessBackHandler = remember(keyboardController, focusManager) {
        {
            // Settling the input first hides the keyboard and clears focus before the field goes
            // away.
            if (searchVisibleState.value) {
                settleSearchInput(keyboardController, focusManager)
                searchVisibleState.value = false
                // true tells the shell the back press is consumed; false leaves it to the shell's
                // own handling.
                true
            } else {
                false
            }
        }
    }
    // Registers the handler whenever it is recreated. The disposal object receives both callbacks,
    // for when the handler changes or HomeScreen leaves the composition.
    DisposableEffect(businessBackHandler) {
        onBusinessBackHandlerChanged(businessBackHandler)
        HomeScreenBackHandlerAndTabBarDisposal(
            onBusinessBackHandlerChanged,
            onTabBarHiddenChanged,
        )
    }

    // The feed of the current mode loads whenever its query changes, but not while the launch
    // placeholder covers the screen: the launch warmup is filling the same cache meanwhile.
    val normalizedKeyword = keyword.trim()
    // rememberUpdatedState lets the running effect observe the placeholder flag without listing it
    // as a key. When the placeholder goes away, the same effect carries on instead of restarting.
    val feedReadyState = rememberUpdatedState(!showLaunchPlaceholder)
    // Any key change cancels the running effect, delay included, so fast typing restarts the wait:
    // typing a and then b within 300 ms searches only ab. An empty keyword skips the wait, so
    // clearing the search reloads at once. The route category is not a key, since it filters on
    // the device.
    LaunchedEffect(mode, selectedContentSlug, selectedRegion.code, normalizedKeyword) {
        // Typing is debounced before searching.
        if (normalizedKeyword.isNotEmpty()) delay(300L)
        // The flow emits the current readiness first and then again each time it changes; the
        // collector is given the state objects it needs to start a load.
        snapshotFlow { feedReadyState.value }
            .collect(
                HomeScreenHomeScreenClosure24x1x2(
                    modeState,
                    homeRepository,
                    selectedContentSlug,
                    contentRequestGuard,
                    scope,
                    keywordState,
                    selectedRegionState,
                    contentFeedState,
                    contentLoadJobState,
                    routeRequestGuard,
                    routeFeedState,
                    routeLoadJobState,
                ),
            )
    }

    // Mirrors the key that loadFeedForMode builds: the trimmed keyword or null, the region code,
    // and the category slug only in content mode. If the two ever differ, the page counts as
    // initial loading even after its load has finished.
    val activeFeedState = if (mode == HomeMode.Content) contentFeedState.value else routeFeedState.value
    val currentQueryKey = HomeFeedQueryKey(
        keyword = normalizedKeyword.ifEmpty { null },
        regionCode = selectedRegion.code,
        categorySlug = selectedContentSlug.ifEmpty { null }.takeIf { mode == HomeMode.Content },
    )
    // isInitialLoading also holds while the loaded pages belong to another query, so old results
    // are not judged under the new filters. isFiltered counts the route category too, even though
    // that one filters on the device.
    val activePageStateDecision = resolveTriptzPageStateDecision(
        hasContent = if (mode == HomeMode.Content) contentCards.isNotEmpty() else routeCards.isNotEmpty(),
        isInitialLoading = showLaunchPlaceholder ||
            activeFeedState.isLoading ||
            activeFeedState.queryKey != currentQueryKey,
        failure = activeFeedState.failure,
        isFiltered = normalizedKeyword.isNotEmpty() || selectedCategory != HomeAllCategory,
        naturalEmptyKind = if (mode == HomeMode.Content) TriptzStateKind.ContentEmpty else TriptzStateKind.RouteEmpty,
    )

    ScreenScaffold(containerColor = TriptzColors.backgroundSecondary) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The indicator shows only over a non-empty list; a first load with nothing shown is
            // reported by the page state instead. Pulling runs loadFeed with refresh, which skips
            // the early return that loadContentFeed and loadRouteFeed take for a query already on
            // screen.
            TriptzPullToRefreshContainer(
                refreshing = activeFeedState.isLoading && activeFeedState.items.isNotEmpty(),
                onRefresh = {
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
                    )
                },
                modifier = Modifier.fillMaxSize(),
                testTag = "home-feed-refresh",
                // Invoked through its class: a class implementing a composable function type gets
                // no working generic invoke bridge, so it cannot be passed as the lambda itself.
                content = { HomeScreenHomeScreenClosure27x1x2(
                    keyboardController,
                    focusManager,
                    scope,
                    pagerState,
                    showLocationPermissionNotice,
                    onUseCurrentLocation,
                    onDismissLocationPermissionNotice,
                    categories,
                    selectedCategory,
                    activePageStateDecision,
                    activeFeedState,
                    homeRepository,
                    selectedContentSlug,
                    contentFeedState,
                    contentLoadJobState,
                    contentRequestGuard,
                    routeFeedState,
                    routeLoadJobState,
                    routeRequestGuard,
                    modeState,
                    selectedRegionState,
                    regionPanelVisibleState,
                    searchVisibleState,
                    keywordState,
                    requestedPagerPageState,
                    pagerAnimationJobState,
                    selectedContentCategoryState,
                    selectedRouteCategoryState,
                    onLoginRequired,
                    contentCards,
                    routeCards,
                    contentGridState,
                    routeGridState,
                    bottomContentPadding,
                    openedContentState,
                    openedRouteState,
                ).invoke(this) },
            )
            // The click launches on the screen scope, with the grid active at this composition,
            // the tab bar callback and the back-to-top state.
            TriptzBackToTopButton(
                visible = showBackToTop,
                onClick = {
                    scope.launch(
                        block = HomeScreenHomeScreenClosure27x2x1x1(
                            onTabBarHiddenChanged,
                            activeGridState,
                            showBackToTopState,
                        ),
                    )
                },
            )
            // Drawn after the feeds in the Box, so it lies over them while open. The national
            // shortcut is stored with source Manual, so a later located city is asked about rather
            // than followed: resolveAutoLocateDecision returns PromptSwitch for any other city
            // code that has not been declined.
            if (regionPanelVisibleState.value) {
                // A blank code is passed as null, since the national view has no region to
                // preselect. onSelect ignores an empty path and takes the path's last option;
                // fullName uses the option's own value when it is not blank, otherwise one built
                // from the path. The local state is set before reporting, so the feeds switch at
                // once without waiting for the shell to pass savedRegion back.
                AdministrativeRegionPickerSheet(
                    selectedRegionCode = selectedRegion.code.ifBlank { null },
                    selectedRegionFullName = selectedRegion.fullName,
                    optionAccessibilityPrefix = "home-region",
                    loadOptions = { parentCode, optionKeyword, level ->
                        regionRepository.getOpenRegionOptions(parentCode, optionKeyword, level)
                    },
                    loadDiscoveryOptions = { discoveryKeyword ->
                        regionRepository.getOpenRegionDiscoveryOptions(discoveryKeyword)
                    },
                    loadPopularOptions = { regionRepository.getOpenPopularRegions() },
                    onSelect = { path ->
                        val option = path.lastOrNull() ?: return@AdministrativeRegionPickerSheet
                        val region = HomeSavedRegion(
                            code = option.code,
                            name = option.label,
                            fullName = option.fullName?.takeIf { it.isNotBlank() }
                                ?: path.toAdministrativeRegionFullName(),
                            source = HomeRegionSource.Manual,
                        )
                        selectedRegionState.value = region
                        onRegionSelected(region)
                    },
                    onDismiss = { regionPanelVisibleState.value = false },
                    // The national view is offered as a shortcut once a region narrows the feeds.
                    shortcutLabel = "查看全国".takeIf { selectedRegion.code.isNotBlank() },
                    onShortcut = {
                        val region = defaultHomeSavedRegion().copy(source = HomeRegionSource.Manual)
                        selectedRegionState.value = region
                        onRegionSelected(region)
                    },
                )
            }
            // Drawn last, each detail covers the feeds and the region sheet. onBack clears its own
            // state, and once neither detail is open the tab bar comes back through the effect
            // above.
            openedContentState.value?.let { opened ->
                PublicContentDetailScreen(
                    content = opened,
                    homeRepository = homeRepository,
                    contentRepository = contentRepository,
                    tripRepository = tripRepository,
                    safetyRepository = safetyRepository,
                    isLoggedIn = isLoggedIn,
                    onLoginRequired = onLoginRequired,
                    onBack = { openedContentState.value = null },
                )
            }
            // If both are set, the route detail is drawn on top of the content detail.
            openedRouteState.value?.let { opened ->
                RouteDetailScreen(
                    route = opened,
                    routeRepository = routeRepository,
                    homeRepository = homeRepository,
                    regionRepository = regionRepository,
                    safetyRepository = safetyRepository,
                    tripRepository = tripRepository,
                    isLoggedIn = isLoggedIn,
                    onLoginRequired = onLoginRequired,
                    onBack = { openedRouteState.value = null },
                )
            }
        }
    }
}

/**
 * This is both the label of the first category chip and the value that means no category filter,
 * in either mode.
 */
private const val HomeAllCategory = "全部"

/**
 * Carries the slug as both id and shareSlug; every text and list is empty and tall is false, so
 * the slug is all that is known when the detail opens.
 */
private fun sharedRoutePlaceholder(slug: String): RoutePreview = RoutePreview(
    id = slug, title = "", subtitle = "", regionName = "", description = "", daysText = "", locationText = "",
    distanceText = "", savedText = "", ratingText = "", tags = emptyList(), days = emptyList(),
    coverStart = TriptzColors.brandGreenTint, coverEnd = TriptzColors.backgroundSecondary, tall = false, shareSlug = slug,
)

/**
 * Carries only the id: kind is fixed to Pgc, commentCount is 0, and every other text or list is
 * empty.
 */
private fun sharedContentPlaceholder(id: String): PublicContentPreview = PublicContentPreview(
    id = id, kind = PublicContentKind.Pgc, title = "", subtitle = "", category = "", publishedText = "",
    author = ContentAuthorPreview(name = "", title = "", avatarInitial = ""), summary = "", regionName = "", tags = emptyList(),
    paragraphs = emptyList(), comments = emptyList(), likeCount = "", favoriteCount = "", commentCount = "0",
    coverStart = TriptzColors.brandGreenTint, coverEnd = TriptzColors.backgroundSecondary, tall = false,
)

/**
 * Uses the saved region first, then the located city as AutoLocated, then the national default.
 * Example: no saved region and a located city X give X with source AutoLocated.
 */
private fun homeRegionFor(
    savedRegion: HomeSavedRegion?,
    autoLocatedRegion: ResolvedCity?,
): HomeSavedRegion = savedRegion ?: autoLocatedRegion?.toHomeSavedRegion() ?: defaultHomeSavedRegion()

/**
 * The first content page the launch warmup cached for this region, if any.
 */
private fun seedContentFeedState(
    homeRepository: HomeRepository,
    regionCode: String,
): HomeFeedPagingState<PublicContentPreview> {
    // Called outside a coroutine, so this reads the repository without suspending, and only the
    // query with no keyword and no category is looked up. With no cached entry, the feed starts
    // empty at page 0.
    val cached = homeRepository.peekOpenCmsContents(regionCode = regionCode)
        ?: return HomeFeedPagingState()
    // The key set here equals the first load's key while the keyword and category are empty.
    // loadContentFeed then finds a matching, non-empty state with no failure and returns without
    // sending a request.
    return HomeFeedPagingState<PublicContentPreview>(
        queryKey = HomeFeedQueryKey(keyword = null, regionCode = regionCode, categorySlug = null),
    ).applyPage(
        cached.page,
        cached.pageSize,
        cached.items.map { it.toPublicContentPreview() },
        cached.total,
        HomeScreenSeedContentFeedStateClosure2,
        true,
    )
}

private fun seedRouteFeedState(
    homeRepository: HomeRepository,
    regionCode: String,
): HomeFeedPagingState<RoutePreview> {
    // Works as for content; the route key never has a category, so the seed matches whatever route
    // category is selected.
    val cached = homeRepository.peekOpenTravelRoutes(regionCode = regionCode)
        ?: return HomeFeedPagingState()
    return HomeFeedPagingState<RoutePreview>(
        queryKey = HomeFeedQueryKey(keyword = null, regionCode = regionCode, categorySlug = null),
    ).applyPage(
        cached.page,
        cached.pageSize,
        cached.items.map { it.toRoutePreview() },
        cached.total,
        HomeScreenSeedRouteFeedStateClosure2,
        true,
    )
}

/**
 * Loads the first page of the current mode's feed. refresh bypasses the repository cache;
 * clearLoadedItemsOnError drops the shown items first, so a failure is not drawn over a stale list.
 */
internal fun loadFeed(
    modeState: MutableState<HomeMode>,
    homeRepository: HomeRepository,
    selectedContentSlug: String,
    contentRequestGuard: AppLoadRequestGuard,
    scope: CoroutineScope,
    keywordState: MutableState<String>,
    selectedRegionState: MutableState<HomeSavedRegion>,
    contentFeedState: MutableState<HomeFeedPagingState<PublicContentPreview>>,
    contentLoadJob: MutableState<Job?>,
    routeRequestGuard: AppLoadRequestGuard,
    routeFeedState: MutableState<HomeFeedPagingState<RoutePreview>>,
    routeLoadJob: MutableState<Job?>,
    refresh: Boolean = false,
    clearLoadedItemsOnError: Boolean = false,
) {
    // Reads the mode at call time, so a pull refresh loads the feed on screen; reset keeps its
    // default, so this always loads the first page.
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
        mode = modeState.value,
        refresh = refresh,
        clearLoadedItemsOnError = clearLoadedItemsOnError,
    )
}

/**
 * Loads one page of [mode]'s feed: the first page when [reset], else the page after the loaded
 * ones, for the query those pages belong to.
 */
internal fun loadFeedForMode(
    homeRepository: HomeRepository,
    selectedContentSlug: String,
    contentRequestGuard: AppLoadRequestGuard,
    scope: CoroutineScope,
    keywordState: MutableState<String>,
    selectedRegionState: MutableState<HomeSavedRegion>,
    contentFeedState: MutableState<HomeFeedPagingState<PublicContentPreview>>,
    contentLoadJob: MutableState<Job?>,
    routeRequestGuard: AppLoadRequestGuard,
    routeFeedState: MutableState<HomeFeedPagingState<RoutePreview>>,
    routeLoadJob: MutableState<Job?>,
    mode: HomeMode,
    reset: Boolean = true,
    refresh: Boolean = false,
    clearLoadedItemsOnError: Boolean = false,
) {
    // Example: a keyword of two spaces becomes null and " x " becomes x. A blank national region
    // code stays blank, matching currentQueryKey.
    val keyword = keywordState.value.trim().ifEmpty { null }
    val regionCode = selectedRegionState.value.code
    when (mode) {
        HomeMode.Content -> loadContentFeed(
            homeRepository,
            HomeFeedQueryKey(keyword, regionCode, selectedContentSlug.ifEmpty { null }),
            contentRequestGuard,
            scope,
            contentFeedState,
            contentLoadJob,
            reset,
            refresh,
            clearLoadedItemsOnError,
        )
        // Routes never send a category; their categories are filtered on the loaded items.
        HomeMode.Route -> loadRouteFeed(
            homeRepository,
            HomeFeedQueryKey(keyword, regionCode, null),
            routeRequestGuard,
            scope,
            routeFeedState,
            routeLoadJob,
            reset,
            refresh,
            clearLoadedItemsOnError,
        )
    }
}

private fun loadContentFeed(
    repository: HomeRepository,
    currentQueryKey: HomeFeedQueryKey,
    contentRequestGuard: AppLoadRequestGuard,
    scope: CoroutineScope,
    contentFeedState: MutableState<HomeFeedPagingState<PublicContentPreview>>,
    contentLoadJob: MutableState<Job?>,
    reset: Boolean,
    forceRefresh: Boolean,
    clearLoadedItemsOnError: Boolean,
) {
    val state = contentFeedState.value
    // A feed already showing this query is left as it is unless a refresh is asked for.
    if (reset && !forceRefresh && state.queryKey == currentQueryKey && state.items.isNotEmpty() && state.failure == null) {
        // A state that is empty or holds a failure always reloads, even for the same query.
        return
    }
    // More pages continue the query the loaded pages belong to.
    val queryKey = if (reset) currentQueryKey else state.queryKey ?: return
    // Example: with two pages loaded the request is for page 3; a reset always asks for page 1.
    val requestPage = if (reset) 1 else state.page + 1
    // The loading flags are written before the request starts, so loading shows at once; for a
    // load-more, clearLoadedItemsOnError has no effect.
    contentFeedState.value = state.startLoading(queryKey, reset, clearLoadedItemsOnError)
    // The id is taken before the old job is cancelled and goes with the guard to the new block.
    val requestId = contentRequestGuard.begin()
    // Whichever load of this feed is running, first page or more, is cancelled before the new one
    // starts.
    contentLoadJob.value?.cancel()
    // The block receives the query parts and the page as values rather than reading the state
    // later, so it requests exactly what was decided here.
    contentLoadJob.value = scope.launch(
        block = HomeScreenHomeScreenLoadContentFeedClosure2(
            repository,
            queryKey.keyword,
            queryKey.regionCode,
            queryKey.categorySlug,
            requestPage,
            forceRefresh,
            contentRequestGuard,
            requestId,
            queryKey,
            reset,
            contentFeedState,
        ),
    )
}

private fun loadRouteFeed(
    repository: HomeRepository,
    currentQueryKey: HomeFeedQueryKey,
    routeRequestGuard: AppLoadRequestGuard,
    scope: CoroutineScope,
    routeFeedState: MutableState<HomeFeedPagingState<RoutePreview>>,
    routeLoadJob: MutableState<Job?>,
    reset: Boolean,
    forceRefresh: Boolean,
    clearLoadedItemsOnError: Boolean,
) {
    // Follows the same steps as loadContentFeed, using the route feed's own state, guard and job,
    // so route loads never cancel content loads; the launched block receives no category.
    val state = routeFeedState.value
    if (reset && !forceRefresh && state.queryKey == currentQueryKey && state.items.isNotEmpty() && state.failure == null) {
        return
    }
    val queryKey = if (reset) currentQueryKey else state.queryKey ?: return
    val requestPage = if (reset) 1 else state.page + 1
    routeFeedState.value = state.startLoading(queryKey, reset, clearLoadedItemsOnError)
    val requestId = routeRequestGuard.begin()
    routeLoadJob.value?.cancel()
    routeLoadJob.value = scope.launch(
        block = HomeScreenHomeScreenLoadRouteFeedClosure2(
            repository,
            queryKey.keyword,
            queryKey.regionCode,
            requestPage,
            forceRefresh,
            routeRequestGuard,
            requestId,
            queryKey,
            reset,
            routeFeedState,
        ),
    )
}

/**
 * Moves the pager to [targetPage]; the request stays pending until that page settles, so the
 * settled-page collector does not switch the mode back on the pages passed on the way.
 */
internal fun requestPagerPage(
    scope: CoroutineScope,
    requestedPagerPageState: MutableState<Int?>,
    pagerAnimationJobState: MutableState<Job?>,
    pagerState: PagerState,
    modeState: MutableState<HomeMode>,
    targetPage: Int,
    immediate: Boolean,
) {
    // The page already settled there emits nothing new, so no request is left pending for it.
    if (pagerState.settledPage == targetPage && !pagerState.isScrollInProgress) {
        requestedPagerPageState.value = null
        modeState.value = homeModeForPage(targetPage)
        return
    }
    // Recorded before the move starts, so the settled-page collector already sees it as pending.
    requestedPagerPageState.value = targetPage
    // Example: a request for page 1 followed by one for page 0 before settling cancels the first
    // move; that move's finally sees 0 pending and leaves it alone.
    pagerAnimationJobState.value?.cancel()
    pagerAnimationJobState.value = scope.launch {
        try {
            // immediate jumps without animation; either way, setting the mode is left to the
            // settled-page collector.
            if (immediate) {
                pagerState.scrollToPage(targetPage)
            } else {
                pagerState.animateScrollToPage(targetPage)
            }
        } finally {
            // A swipe that interrupts the animation hands the mode back to the settled page; a
            // newer request has already replaced this one and is left alone.
            if (requestedPagerPageState.value == targetPage) {
                requestedPagerPageState.value = null
            }
        }
    }
}

/**
 * Hides the keyboard when a controller exists, then clears focus so the search field stops taking
 * input.
 */
internal fun settleSearchInput(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
) {
    keyboardController?.hide()
    focusManager.clearFocus()
}
