/*
 * Renders the trip list tab. Filter, keyword, search visibility, the loaded page, total and query,
 * loading, failure and error state all live in remembered holders, and those holders (not their
 * values) go to loadTrips and to the content renderer. A LaunchedEffect keyed on repository,
 * filter and keyword starts each load, and pull to refresh starts one too. Each render builds the
 * current query, keeps loaded trips only when their query matches it, filters them by keyword and
 * stage, splits them into a featured trip and the rest, and resolves the page state. A separate
 * effect watches the scroll offset to drive tab-bar hiding and the back-to-top button.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision
import com.talnovik.triptz.ui.brand.resolveTriptzPageStateDecision
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.component.ScreenScaffold
import com.talnovik.triptz.ui.component.ScrollChromeThreshold
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.component.TriptzBackToTopButton
import com.talnovik.triptz.ui.theme.TriptzColors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * A null tripRepository puts the screen in sample mode: the list falls back to tripSamples,
 * keyword filtering runs locally, and the keyed effect starts no load. hideTrips empties the
 * source list in every mode, while the loading, failure and page-state logic still runs.
 */
@Composable
internal fun TripListScreen(
    tripRepository: TripRepository?,
    hideTrips: Boolean,
    bottomContentPadding: Dp,
    onTabBarHiddenChanged: (Boolean) -> Unit,
    onCreate: () -> Unit,
    onOpenTrip: (TripSummary) -> Unit,
    onJoinByCode: () -> Unit,
) {
    // One scope serves pull to refresh, the back-to-top scroll and the loads handed to loadTrips.
    // It belongs to this composition, so its coroutines are cancelled when the screen leaves.
    val coroutineScope = rememberCoroutineScope()
    val listScrollState = rememberScrollState()
    // The dp threshold is converted with the current density and truncated by toInt; for example,
    // 10 dp at density 2.625 is 26.25 px, used as 26.
    val scrollChromeThresholdPx = with(LocalDensity.current) {
        ScrollChromeThreshold.toPx().toInt()
    }
    // Holders are kept as MutableState objects, not only as delegated values, because loadTrips,
    // the scroll collector and the content renderer receive them and write to them.
    val showBackToTopState = remember { mutableStateOf(false) }
    val showBackToTop by showBackToTopState
    // Planning is the starting filter, which matches the Planning query that the cached page is
    // peeked with below.
    val selectedFilterState = remember { mutableStateOf(TripStageFilter.Planning) }
    val selectedFilter by selectedFilterState
    val keywordState = remember { mutableStateOf("") }
    val keyword by keywordState
    val isSearchVisibleState = remember { mutableStateOf(false) }
    // Seed the list from the repository's cached first page, if any.
    val loadedTripsState = remember(tripRepository) {
        mutableStateOf(
            tripRepository?.peekMyTrips(
                status = TripStageFilter.Planning.statusQuery(),
                includeArchived = false,
            )?.items?.map { it.toTripSummary() },
        )
    }
    val loadedTrips by loadedTripsState
    // The total comes from a second peek with the same arguments. Both seeds are keyed on the
    // repository, so a new repository reseeds list and total together.
    val loadedTotalState = remember(tripRepository) {
        mutableStateOf(
            tripRepository?.peekMyTrips(
                status = TripStageFilter.Planning.statusQuery(),
                includeArchived = false,
            )?.total,
        )
    }
    val loadedTotal by loadedTotalState
    // The loaded query starts with the same fields as the first currentQuery (no keyword, Planning
    // status 1, archived excluded), so a cached seed counts as matching on the first render.
    val loadedQueryState = remember(tripRepository) {
        mutableStateOf(
            TripListQuery(keyword = null, status = TripStageFilter.Planning.statusQuery(), includeArchived = false),
        )
    }
    val loadedQuery by loadedQueryState
    // Loading starts true only when a repository exists; sample data never loads.
    val isLoadingState = remember(tripRepository) { mutableStateOf(tripRepository != null) }
    val isLoading by isLoadingState
    // Failure and error text are remembered without a key, so they carry over when tripRepository
    // changes; only the states keyed on it are reset.
    val loadFailureState = remember { mutableStateOf<AppLoadFailure?>(null) }
    val loadFailure by loadFailureState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    // Holds the Job of the load in flight and is handed to loadTrips with the other holders.
    // Unlike the loaded data, it is not reset when the repository changes.
    val activeLoadingJobState = remember { mutableStateOf<Job?>(null) }
    // The guard is recreated with the repository so requests for an old repository are not matched
    // against the new one.
    val loadRequestGuard = remember(tripRepository) { AppLoadRequestGuard() }

    // Keyed on the scroll state, so the collector is set up once per list and recomposition does
    // not restart it.
    LaunchedEffect(listScrollState) {
        // The previous scroll value lives outside the flow so the collector can compare each new
        // offset with the last one.
        val previousScrollValue = AtomicReference<Int?>(listScrollState.value)
        // distinctUntilChanged drops repeated offsets. Each new offset goes to
        // TripScreenTripListScreenClosure1x1x2 together with the previous value, the pixel
        // threshold and the back-to-top state it writes.
        snapshotFlow { listScrollState.value }
            .distinctUntilChanged()
            .collect(
                TripScreenTripListScreenClosure1x1x2(
                    onTabBarHiddenChanged,
                    previousScrollValue,
                    scrollChromeThresholdPx,
                    showBackToTopState,
                ),
            )
    }
    // Keying on Unit runs the dispose block once, when the screen leaves composition.
    DisposableEffect(Unit) {
        TripListScreenTabBarDisposal(onTabBarHiddenChanged)
    }

    // The load restarts whenever the repository, filter or keyword changes; a restart cancels the
    // pending debounce delay, so only the last keystroke within 300 ms triggers a request.
    LaunchedEffect(tripRepository, selectedFilter, keyword) {
        // With no repository there is nothing remote to load.
        val repository = tripRepository ?: return@LaunchedEffect
        // Debounce typing before searching.
        if (keyword.isNotBlank()) delay(300L)
        // This call and pull to refresh hand loadTrips the same holders; this one leaves out the
        // final argument that refresh passes as true.
        loadTrips(
            repository,
            loadRequestGuard,
            coroutineScope,
            keywordState,
            selectedFilterState,
            loadedTripsState,
            loadedTotalState,
            loadedQueryState,
            activeLoadingJobState,
            isLoadingState,
            loadFailureState,
            errorMessageState,
        )
    }
    // A keyword of only spaces becomes null, so it issues the same query as no keyword.
    val normalizedKeyword = keyword.trim().takeIf(String::isNotBlank)
    // includeArchived is true only for Archived, whose statusQuery is null, so the archived query
    // carries no status. Every other filter sends its status number with includeArchived false.
    val currentQuery = TripListQuery(
        keyword = normalizedKeyword,
        status = selectedFilter.statusQuery(),
        includeArchived = selectedFilter == TripStageFilter.Archived,
    )
    // Remote results only count once they answer the current query.
    val sourceTrips = when {
        // hideTrips is checked first, so it blanks the list even in sample mode and even when the
        // loaded results match the current query.
        hideTrips -> emptyList()
        // Without a repository the list falls back to built-in samples and is filtered locally
        // instead of remotely.
        tripRepository == null -> loadedTrips ?: tripSamples
        // For example, switching from Planning to Completed leaves loadedQuery at status 1 while
        // currentQuery has status 3. This branch is then skipped, and the list stays empty until
        // loadedQuery catches up.
        loadedQuery == currentQuery -> loadedTrips ?: emptyList()
        else -> emptyList()
    }
    // The total is dropped for a mismatched query so the count never describes results from a
    // different filter.
    val totalTrips = loadedTotal.takeIf { tripRepository == null || loadedQuery == currentQuery }
    // In remote mode the list passes through unchanged, because the keyword is already part of
    // currentQuery, which the loaded results must match.
    val filteredTripsByKeyword = sourceTrips.filterByKeyword(keyword, enabled = tripRepository == null)
    // The first archived trip is taken before stage filtering, so it stays available even when the
    // Archived filter is not selected.
    val archivedTrip = filteredTripsByKeyword.firstOrNull { it.isArchived }
    val filteredTrips = filteredTripsByKeyword.filter { trip ->
        when (selectedFilter) {
            // Non-archived stage filters exclude archived trips of the same status, so each trip
            // appears under exactly one filter.
            TripStageFilter.Planning -> trip.status == TripStatus.Planning && !trip.isArchived
            TripStageFilter.InProgress -> trip.status == TripStatus.InProgress && !trip.isArchived
            TripStageFilter.Completed -> trip.status == TripStatus.Completed && !trip.isArchived
            TripStageFilter.Archived -> trip.isArchived
        }
    }
    // The first matching trip is shown as featured and the rest as list items; with one trip, the
    // item list is empty.
    val featuredTrip = filteredTrips.firstOrNull()
    // drop(1) on an empty or single-item list gives an empty list, not an error.
    val tripItems = filteredTrips.drop(1)
    // Passed to the content renderer so it can tell repository results from sample trips.
    val usingRemoteTrips = tripRepository != null
    // Any keyword or a filter other than the default counts as a filtered search, which changes
    // how an empty result is presented.
    val hasFilteredSearch = keyword.isNotBlank() || selectedFilter != TripStageFilter.Planning
    // A repository whose loaded query lags the current one counts as loading, so filter switches
    // show a loading state rather than an empty one.
    val pageStateDecision = resolveTriptzPageStateDecision(hasContent = featuredTrip != null, isInitialLoading = isLoading || (tripRepository != null && loadedQuery != currentQuery), failure = loadFailure, isFiltered = hasFilteredSearch, naturalEmptyKind = TriptzStateKind.TripEmpty)
    // When the page is blocked on login, cached private trips are hidden rather than rendered
    // behind the blocking state.
    val hidesPrivateTripCache = pageStateDecision is TriptzPageStateDecision.Blocking &&
        pageStateDecision.kind == TriptzStateKind.LoginRequired

    // Everything below is drawn on the secondary background colour.
    ScreenScaffold(
        containerColor = TriptzColors.backgroundSecondary,
    ) {
        // The Box stacks the back-to-top button above the refresh container, and both share the
        // full screen area.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
            ) {
            // Pull to refresh passes true as the final argument, unlike the effect-driven load.
            TriptzPullToRefreshContainer(
                refreshing = isLoading,
                onRefresh = {
                    loadTrips(
                        tripRepository,
                        loadRequestGuard,
                        coroutineScope,
                        keywordState,
                        selectedFilterState,
                        loadedTripsState,
                        loadedTotalState,
                        loadedQueryState,
                        activeLoadingJobState,
                        isLoadingState,
                        loadFailureState,
                        errorMessageState,
                        true,
                    )
                },
                modifier = Modifier.fillMaxSize(),
                strings = TriptzPullToRefreshStrings(refreshing = "正在同步行程"),
                testTag = "trip-list-refresh",
                content = { TripScreenTripListScreenClosure4x1x2(
                    listScrollState,
                    bottomContentPadding,
                    sourceTrips,
                    onCreate,
                    onJoinByCode,
                    totalTrips,
                    usingRemoteTrips,
                    keywordState,
                    isSearchVisibleState,
                    selectedFilterState,
                    pageStateDecision,
                    archivedTrip,
                    hidesPrivateTripCache,
                    errorMessageState,
                    tripRepository,
                    loadedTripsState,
                    loadedTotalState,
                    loadedQueryState,
                    loadRequestGuard,
                    isLoadingState,
                    coroutineScope,
                    activeLoadingJobState,
                    loadFailureState,
                    featuredTrip,
                    tripItems,
                    onOpenTrip,
                )(this) },
            )
            // The scroll back to the top runs on the screen's scope, so it keeps going after the
            // click handler returns and stops if the screen leaves.
            // TripScreenTripListScreenClosure4x1x3x1x1 receives the tab callback, the scroll state
            // and the back-to-top state.
            TriptzBackToTopButton(
                visible = showBackToTop,
                onClick = {
                    coroutineScope.launch(
                        block = TripScreenTripListScreenClosure4x1x3x1x1(
                            onTabBarHiddenChanged,
                            listScrollState,
                            showBackToTopState,
                        ),
                    )
                },
            )
        }
    }
}
