/*
 * Loads the trip list for a screen and publishes the results into Compose MutableState holders
 * that the caller passes in. Small helpers get or set each holder's value. loadTrips builds a
 * TripListQuery from the query text and the stage filter, and unless a refresh is forced it fills
 * the list from the repository's peek result. It then cancels the previous job and launches a
 * fetch. A token taken from AppLoadRequestGuard before the launch gates every later write, so a
 * superseded request cannot overwrite newer trips, failures or the loading flag.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.core.network.toSafeUserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Each helper below only gets or assigns the holder's value, with no checks or side effects.
 */
private fun readScreenFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeScreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedFilter(state: MutableState<TripStageFilter>): TripStageFilter = state.value

private fun readQueryText(state: MutableState<String>): String = state.value

private fun readSearchFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSearchFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoadedTrips(state: MutableState<List<TripSummary>?>): List<TripSummary>? = state.value

private fun readLoadedTotal(state: MutableState<Int?>): Int? = state.value

private fun readLoadedQuery(state: MutableState<TripListQuery>): TripListQuery = state.value

private fun readIsLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoadFailure(state: MutableState<AppLoadFailure?>): AppLoadFailure? = state.value

private fun readErrorMessage(state: MutableState<String?>): String? = state.value

private fun readActiveJob(state: MutableState<Job?>): Job? = state.value

private fun writeLoadedTrips(state: MutableState<List<TripSummary>?>, value: List<TripSummary>?) {
    state.value = value
}

private fun writeLoadedTotal(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun writeLoadedQuery(state: MutableState<TripListQuery>, value: TripListQuery) {
    state.value = value
}

private fun writeLoadFailure(state: MutableState<AppLoadFailure?>, value: AppLoadFailure?) {
    state.value = value
}

private fun writeErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeActiveJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

// Shows cached trips at once unless a refresh is forced, then fetches fresh ones;
// only the latest request may publish its result.
internal fun loadTrips(
    tripRepository: TripRepository?,
    loadRequestGuard: AppLoadRequestGuard,
    scope: CoroutineScope,
    queryState: MutableState<String>,
    selectedFilterState: MutableState<TripStageFilter>,
    loadedTripsState: MutableState<List<TripSummary>?>,
    loadedTotalState: MutableState<Int?>,
    loadedQueryState: MutableState<TripListQuery>,
    activeJobState: MutableState<Job?>,
    isLoadingState: MutableState<Boolean>,
    loadFailureState: MutableState<AppLoadFailure?>,
    errorMessageState: MutableState<String?>,
    forceRefresh: Boolean = false,
) {
    // With no repository the call returns at once: no running job is cancelled and no loading flag
    // is set.
    val repository = tripRepository ?: return
    // Blank text becomes null, so "" and "  " both mean no keyword, and " rome " is sent as
    // "rome".
    val keyword = readQueryText(queryState).trim().takeIf { it.isNotBlank() }
    val status = readSelectedFilter(selectedFilterState).statusQuery()
    // The Archived filter is carried by includeArchived, and status comes from statusQuery(); all
    // three parts form the query key compared below.
    val includeArchived = readSelectedFilter(selectedFilterState) == TripStageFilter.Archived
    val requestedQuery = TripListQuery(keyword, status, includeArchived)
    if (!forceRefresh) {
        // On a peek hit the rows appear at once, and the fetch below still runs to replace them.
        repository.peekMyTrips(keyword, status, includeArchived = includeArchived)?.let { page ->
            writeLoadedTrips(loadedTripsState, page.items.map { it.toTripSummary() })
            writeLoadedTotal(loadedTotalState, page.total)
            writeLoadedQuery(loadedQueryState, requestedQuery)
        } ?: run {
            // On a peek miss, rows stay visible if they belong to the same query, but are cleared
            // when the query changed, so the list never shows results from another filter or
            // keyword.
            if (readLoadedQuery(loadedQueryState) != requestedQuery) {
                writeLoadedTrips(loadedTripsState, null)
                writeLoadedTotal(loadedTotalState, null)
                writeLoadedQuery(loadedQueryState, requestedQuery)
            }
        }
    }
    // The old coroutine is cancelled first; if it still completes, its token is no longer current
    // and its writes are skipped.
    readActiveJob(activeJobState)?.cancel()
    // The token is taken before the launch and checked in every branch, including finally.
    val request = loadRequestGuard.begin()
    writeIsLoading(isLoadingState, true)
    // Any previous failure and message are cleared, so a retry starts without the old error
    // showing.
    writeLoadFailure(loadFailureState, null)
    writeErrorMessage(errorMessageState, null)
    writeActiveJob(activeJobState, scope.launch {
        try {
            repository.getMyTrips(
                keyword = keyword,
                status = status,
                includeArchived = includeArchived,
                forceRefresh = forceRefresh,
            ).let { response ->
                if (loadRequestGuard.isCurrent(request)) {
                    writeLoadedTrips(loadedTripsState, response.items.map { it.toTripSummary() })
                    writeLoadedTotal(loadedTotalState, response.total)
                    writeLoadedQuery(loadedQueryState, requestedQuery)
                }
            }
        } catch (throwable: Throwable) {
            // When the classifier returns null, the error is dropped without setting a failure or
            // message; finally still runs.
            val failure = AppLoadFailureClassifier.classify(throwable) ?: return@launch
            if (loadRequestGuard.isCurrent(request)) {
                writeLoadFailure(loadFailureState, failure)
                writeErrorMessage(errorMessageState, failure.toSafeUserMessage())
                // Rows from a peek or an earlier load stay visible after a failure; the total is
                // cleared only when no list exists.
                if (readLoadedTrips(loadedTripsState) == null) {
                    writeLoadedTotal(loadedTotalState, null)
                }
            }
        } finally {
            // Only the current request turns loading off, so a late-finishing older job cannot
            // clear the flag of the newer one.
            if (loadRequestGuard.isCurrent(request)) {
                writeIsLoading(isLoadingState, false)
            }
        }
    })
}
