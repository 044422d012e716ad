/*
 * Holds one feed's paging as an immutable value; each step returns a copy that the caller writes
 * back into its own state. A load calls startLoading first, then applyPage on success or
 * stopLoadingWithError on failure, passing the same reset flag to each. queryKey is set only by
 * startLoading, so a page applied afterwards belongs to the query that the load began with.
 */
package com.talnovik.triptz.feature.home

import com.talnovik.triptz.core.network.AppLoadFailure

/**
 * Loaded pages of one home feed for [queryKey]. A first-page load (reset) replaces the items, a
 * load-more appends to them; items stay unique by the caller's key.
 */
internal data class HomeFeedPagingState<T>(
    val items: List<T> = emptyList(),
    val page: Int = 0,
    val pageSize: Int = HomeFeedPageSize,
    val total: Int = 0,
    val queryKey: HomeFeedQueryKey? = null,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val failure: AppLoadFailure? = null,
    val inlineErrorMessage: String? = null,
    val loadMoreErrorMessage: String? = null,
) {
    /**
     * Example: page 2 loaded with 40 items out of a total of 45 gives true. Before any page has
     * loaded, page is 0, so the result is false whatever total holds.
     */
    val hasMore: Boolean get() = page > 0 && items.size < total

    /**
     * A first-page load for another query, or one asked to clear, drops the loaded items at once
     * so they never show under the new query; otherwise they stay visible while refreshing.
     */
    fun startLoading(
        queryKey: HomeFeedQueryKey,
        reset: Boolean,
        clearLoadedItems: Boolean,
    ): HomeFeedPagingState<T> =
        when {
            // A load-more keeps the items, the page, the query and any first-page failure; only
            // its own error message is cleared.
            !reset -> copy(isLoadingMore = true, loadMoreErrorMessage = null)
            // Builds a fresh state that keeps only pageSize, so page goes back to 0 and hasMore
            // stays false until the first page arrives.
            clearLoadedItems || queryKey != this.queryKey ->
                HomeFeedPagingState(pageSize = pageSize, queryKey = queryKey, isLoading = true)
            else -> copy(
                isLoading = true,
                isLoadingMore = false,
                failure = null,
                inlineErrorMessage = null,
                loadMoreErrorMessage = null,
            )
        }

    /**
     * Takes page, page size and total from the response. distinctBy keeps the first occurrence of
     * each key, so on append an item already shown keeps its place and the new copy is dropped.
     * Example: loaded [a, b] plus a page of [b, c] gives [a, b, c].
     */
    fun applyPage(
        page: Int,
        pageSize: Int,
        items: List<T>,
        total: Int,
        key: (T) -> String,
        reset: Boolean,
    ): HomeFeedPagingState<T> =
        copy(
            items = (if (reset) items else this.items + items).distinctBy(key),
            page = page,
            pageSize = pageSize,
            total = total,
            isLoading = false,
            isLoadingMore = false,
            failure = null,
            inlineErrorMessage = null,
            loadMoreErrorMessage = null,
        )

    /**
     * A failed first page keeps any items already shown and reports the failure inline above
     * them; a failed load-more reports under the grid.
     */
    fun stopLoadingWithError(
        failure: AppLoadFailure,
        message: String,
        reset: Boolean,
    ): HomeFeedPagingState<T> =
        if (reset) {
            // isLoadingMore and the items are left as they were; with no items the inline message
            // is null, and only failure is set.
            copy(
                isLoading = false,
                failure = failure,
                inlineErrorMessage = message.takeIf { items.isNotEmpty() },
            )
        } else {
            // failure stays as it was, so a load-more error only adds its own message.
            copy(isLoadingMore = false, loadMoreErrorMessage = message)
        }
}

/**
 * The initial page size, equal to the default pageSize of the HomeApi list calls; applyPage
 * replaces it with the size the response reports.
 */
internal const val HomeFeedPageSize = 20
