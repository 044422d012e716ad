/*
 * Fetches one page of open travel routes for a keyword and region, and writes the result into the
 * shared route feed state. The repository call runs inside runCatching, so a thrown error reaches
 * the failure branch and does not leave the coroutine. Before writing, both branches check the
 * request guard with this request id and query key against the key in state, so a late reply to a
 * superseded request is ignored.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.feature.route.RoutePreview
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenLoadRouteFeedClosure2(
    private val repository: HomeRepository,
    private val queryKeyword: String?,
    private val regionCode: String?,
    private val requestPage: Int,
    private val forceRefresh: Boolean,
    private val routeRequestGuard: AppLoadRequestGuard,
    private val requestId: Long,
    private val queryKey: HomeFeedQueryKey,
    private val reset: Boolean,
    private val routeFeedState: MutableState<HomeFeedPagingState<RoutePreview>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // The page size is fixed at 20 routes per request.
            repository.getOpenTravelRoutes(
                queryKeyword,
                regionCode,
                requestPage,
                20,
                forceRefresh
            )
        }.onSuccess { pagedResult ->
            // Results of superseded requests or queries are dropped.
            if (routeRequestGuard.isCurrent(requestId, queryKey, routeFeedState.value.queryKey)) {
                // The query key is stamped on the state first, then the page is merged with each
                // route keyed by its id.
                routeFeedState.value = routeFeedState.value.copy(queryKey = queryKey).applyPage(
                    pagedResult.page,
                    pagedResult.pageSize,
                    pagedResult.items.map { it.toRoutePreview() },
                    pagedResult.total,
                    RoutePreview::id,
                    reset
                )
            }
        }.onFailure { throwable ->
            if (routeRequestGuard.isCurrent(requestId, queryKey, routeFeedState.value.queryKey)) {
                // A null classification means no error state is written.
                AppLoadFailureClassifier.classify(throwable)?.let { failure ->
                    routeFeedState.value = routeFeedState.value.stopLoadingWithError(
                        failure,
                        failure.toSafeUserMessage(),
                        reset
                    )
                }
            }
        }
    }
}
