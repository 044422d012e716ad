/*
 * Renders the blocking page state of the trip list inside a column, building a retry callback that
 * reruns loadTrips with the shared loading state and a reset callback that sets the filter to
 * Planning, then passes both, with the blocking kind, current filter and onCreate, to
 * TripListPageState.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class TripScreenTripListScreenClosure4x1x2x1x4x2(
    private val tripPageStateDecision: TriptzPageStateDecision,
    private val tripRepository: TripRepository?,
    private val loadedTrips: MutableState<List<TripSummary>?>,
    private val loadedTotal: MutableState<Int?>,
    private val loadedQuery: MutableState<TripListQuery>,
    private val loadRequestGuard: AppLoadRequestGuard,
    private val isLoading: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val onCreate: () -> Unit,
    private val selectedFilter: MutableState<TripStageFilter>,
    private val keyword: MutableState<String>,
    private val activeLoadingJob: MutableState<Job?>,
    private val loadFailure: MutableState<AppLoadFailure?>,
    private val errorMessage: MutableState<String?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Precondition: the decision must be Blocking when this content runs, because any other
        // subtype makes this cast throw ClassCastException.
        val pageStateKind = (tripPageStateDecision as TriptzPageStateDecision.Blocking).kind
        // Reading the filter state during composition makes this content recompose when the filter
        // changes.
        val currentFilter = selectedFilter.value
        // The callback is rebuilt only when one of these keyed objects changes; the other states
        // it passes are MutableState holders, so loadTrips sees their current values at call time.
        val loadPageState = remember(
            tripRepository,
            loadedTrips,
            loadedTotal,
            loadedQuery,
            loadRequestGuard,
            isLoading,
            coroutineScope
        ) {
            {
                loadTrips(
                    tripRepository,
                    loadRequestGuard,
                    coroutineScope,
                    keyword,
                    selectedFilter,
                    loadedTrips,
                    loadedTotal,
                    loadedQuery,
                    activeLoadingJob,
                    isLoading,
                    loadFailure,
                    errorMessage,
                    true
                )
            }
        }
        // Remembered once; writing Planning into the filter state read above triggers
        // recomposition.
        val resetFilter = remember { { selectedFilter.value = TripStageFilter.Planning } }
        TripListPageState(
            pageStateKind,
            currentFilter,
            loadPageState,
            resetFilter,
            onCreate
        )
    }
}
