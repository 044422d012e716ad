/*
 * Renders the scrollable body of the trip list inside a box scope: a search and create header, the
 * stage filter row, then a list section whose content depends on the page-state decision. The
 * filter, keyword, search-visibility, loading and error values are shared MutableState objects
 * owned by the caller. Controls here write back into them, and retry paths hand the same objects
 * to loadTrips. A Blocking decision shows a tray built by a nested content class. A Content
 * decision shows an optional inline error and the trip data section.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision
import com.talnovik.triptz.ui.theme.TriptzDimens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Content of the trip list pull-to-refresh container: header, stage filters and
 * the list body, which shows either the blocking page state or the loaded trips.
 */
internal class TripScreenTripListScreenClosure4x1x2(
    private val scrollState: ScrollState,
    private val bottomContentPadding: Dp,
    private val displayTrips: List<TripSummary>,
    private val onCreate: () -> Unit,
    private val onJoinByCode: () -> Unit,
    private val activeLoadedTotal: Int?,
    private val usingRemoteTrips: Boolean,
    private val keywordState: MutableState<String>,
    private val isSearchVisibleState: MutableState<Boolean>,
    private val selectedFilterState: MutableState<TripStageFilter>,
    private val tripPageStateDecision: TriptzPageStateDecision,
    private val archivedTrip: TripSummary?,
    private val hidesPrivateTripCache: Boolean,
    private val errorMessageState: MutableState<String?>,
    private val tripRepository: TripRepository?,
    private val loadedTripsState: MutableState<List<TripSummary>?>,
    private val loadedTotalState: MutableState<Int?>,
    private val loadedQueryState: MutableState<TripListQuery>,
    private val loadRequestGuard: AppLoadRequestGuard,
    private val isLoadingState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val activeLoadingJobState: MutableState<Job?>,
    private val loadFailureState: MutableState<AppLoadFailure?>,
    private val focusTrip: TripSummary?,
    private val secondaryTrips: List<TripSummary>,
    private val onOpenTrip: (TripSummary) -> Unit,
) : @Composable (BoxScope) -> Unit {
    /**
     * Called as the box content; the box scope argument is not read, and all layout is built from
     * the captured constructor values.
     */
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // Padding comes after verticalScroll in the chain, so the bottom space sits inside the
        // scrolled content and the last item can be scrolled clear of the bottom inset.
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(scrollState)
                .padding(bottom = bottomContentPadding)
        ) {
            // hasTrips is derived from displayTrips, so an empty list passes false. The two
            // callbacks are remembered so the header gets the same lambda instances on every
            // recomposition. The search toggle flips the stored flag, so each tap alternates
            // visible and hidden.
            TripHeader(
                hasTrips = displayTrips.isNotEmpty(),
                keyword = keywordState.value,
                searchVisible = isSearchVisibleState.value,
                onToggleSearch = remember { { isSearchVisibleState.value = !isSearchVisibleState.value } },
                onKeywordChange = remember { { value: String -> keywordState.value = value } },
                onCreate = onCreate,
                onJoinByCode = onJoinByCode
            )
            // The selected filter is read from and written to the shared state, so a change here
            // recomposes this whole content with the new filter.
            TripStageFilterRow(
                selectedFilter = selectedFilterState.value,
                activeTotal = activeLoadedTotal,
                usingRemoteTrips = usingRemoteTrips,
                onFilterChange = remember { { filter: TripStageFilter -> selectedFilterState.value = filter } }
            )
            // The test tag marks this inner column, which holds the error line, the archived card
            // and the page-state body, each spaced 14 dp apart.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(top = 8.dp, bottom = 24.dp)
                    .testTag("trip-list"),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The inline error appears only alongside loaded content; a Blocking decision
                // skips it here and is handled by the when below.
                if (tripPageStateDecision is TriptzPageStateDecision.Content) {
                    // The value is read once into a local so the null check and the use that
                    // follows see the same string.
                    val errorMessage = errorMessageState.value
                    if (errorMessage != null) {
                        // The retry lambda is keyed on the repository, the load states, the guard
                        // and the scope. A new lambda is therefore built when any of these objects
                        // is replaced.
                        TripListInlineState(
                            errorMessage,
                            "trip-list-error",
                            Modifier.padding(horizontal = TriptzDimens.screenHorizontalPadding),
                            remember(
                                tripRepository,
                                loadedTripsState,
                                loadedTotalState,
                                loadedQueryState,
                                loadRequestGuard,
                                isLoadingState,
                                coroutineScope
                            ) {
                                {
                                    // The retry runs loadTrips with the current keyword and filter
                                    // states and passes true as the final argument.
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
                                        true
                                    )
                                }
                            }
                        )
                    }
                }
                // All three conditions must hold for the card to appear. For example, with the
                // Archived filter selected the card is hidden even when an archived trip exists.
                // It is also hidden when the private trip cache is hidden.
                if (selectedFilterState.value != TripStageFilter.Archived && archivedTrip != null &&
                    !hidesPrivateTripCache
                ) {
                    // The card is placed before the page-state body, so it also shows above a
                    // Blocking tray.
                    TripArchivedEntryCard(
                        archivedTrip,
                        Modifier.padding(horizontal = TriptzDimens.screenHorizontalPadding)
                    )
                }
                // The when covers the Blocking and Content decisions. In the Blocking branch, the
                // nested class is built with the same shared states and invoked with the tray
                // lambda's receiver.
                when (tripPageStateDecision) {
                    is TriptzPageStateDecision.Blocking -> TripTrayShell(
                        Modifier.padding(horizontal = TriptzDimens.screenHorizontalPadding),
                        { TripScreenTripListScreenClosure4x1x2x1x4x2(
                            tripPageStateDecision,
                            tripRepository,
                            loadedTripsState,
                            loadedTotalState,
                            loadedQueryState,
                            loadRequestGuard,
                            isLoadingState,
                            coroutineScope,
                            onCreate,
                            selectedFilterState,
                            keywordState,
                            activeLoadingJobState,
                            loadFailureState,
                            errorMessageState
                        )(this) }
                    )
                    is TriptzPageStateDecision.Content -> Column(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = TriptzDimens.screenHorizontalPadding),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // checkNotNull throws IllegalStateException if focusTrip is null. A
                        // Content decision therefore requires the caller to supply a focus trip.
                        TripDataSection(checkNotNull(focusTrip), secondaryTrips, onOpenTrip)
                    }
                }
            }
        }
    }
}
