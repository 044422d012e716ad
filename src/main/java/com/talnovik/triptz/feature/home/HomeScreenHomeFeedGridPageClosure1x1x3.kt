/*
 * Composable grid item that draws the load-more footer from the feed's loading flag and error
 * message, with the retry callback passed through; the star-projected feed type fits any item
 * type.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenHomeFeedGridPageClosure1x1x3(
    private val feedState: HomeFeedPagingState<*>,
    private val onRetryLoadMore: () -> Unit,
) : @Composable (LazyStaggeredGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyStaggeredGridItemScope) {
        HomeLoadMoreState(feedState.isLoadingMore, feedState.loadMoreErrorMessage, onRetryLoadMore)
    }
}
