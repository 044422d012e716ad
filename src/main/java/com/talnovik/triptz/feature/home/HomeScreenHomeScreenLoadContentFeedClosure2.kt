/*
 * Fetches one page of public content for a keyword, region and category, and writes the result
 * into the shared content feed state. The repository call is wrapped in runCatching, so a thrown
 * error goes to the failure branch instead of escaping the coroutine. Both branches check the
 * request guard with this request id, this query key and the key held in state, so a response to
 * an older request changes nothing.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.feature.content.PublicContentPreview
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenHomeScreenLoadContentFeedClosure2(
    private val repository: HomeRepository,
    private val queryKeyword: String?,
    private val regionCode: String?,
    private val categorySlug: String?,
    private val requestPage: Int,
    private val forceRefresh: Boolean,
    private val contentRequestGuard: AppLoadRequestGuard,
    private val requestId: Long,
    private val queryKey: HomeFeedQueryKey,
    private val reset: Boolean,
    private val contentFeedState: MutableState<HomeFeedPagingState<PublicContentPreview>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // The page size is fixed at 20 items per request.
            repository.getOpenCmsContents(
                queryKeyword,
                regionCode,
                categorySlug,
                requestPage,
                20,
                forceRefresh
            )
        }.onSuccess { pagedResult ->
            // Results of superseded requests or queries are dropped.
            if (contentRequestGuard.isCurrent(requestId, queryKey, contentFeedState.value.queryKey)) {
                // The query key is written into the state before applyPage runs, and items are
                // mapped to previews keyed by their id.
                contentFeedState.value = contentFeedState.value.copy(queryKey = queryKey).applyPage(
                    pagedResult.page,
                    pagedResult.pageSize,
                    pagedResult.items.map { it.toPublicContentPreview() },
                    pagedResult.total,
                    PublicContentPreview::id,
                    reset
                )
            }
        }.onFailure { throwable ->
            if (contentRequestGuard.isCurrent(requestId, queryKey, contentFeedState.value.queryKey)) {
                // If the classifier returns null, nothing is written and the state stays as it
                // was.
                AppLoadFailureClassifier.classify(throwable)?.let { failure ->
                    contentFeedState.value = contentFeedState.value.stopLoadingWithError(
                        failure,
                        failure.toSafeUserMessage(),
                        reset
                    )
                }
            }
        }
    }
}
