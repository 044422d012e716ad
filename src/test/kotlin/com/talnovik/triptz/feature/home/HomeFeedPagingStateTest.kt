/*
 * Checks that HomeFeedPagingState is built up by a startLoading call followed by applyPage or
 * stopLoadingWithError, and that each call returns a new state. The shared fixture shown holds
 * page 1 (a and b) of a query whose total is 3. From it, the tests check appending with
 * de-duplication, the end of paging, a query change, and which failures keep the items already
 * shown.
 */
package com.talnovik.triptz.feature.home

import com.talnovik.triptz.core.network.AppLoadFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** How a home feed's pages and failures add up. */
class HomeFeedPagingStateTest {
    private val hangzhou = HomeFeedQueryKey(keyword = null, regionCode = "330100", categorySlug = null)
    /**
     * Page 1 with size 2, total 3, keyed by the item itself.
     */
    private val shown = HomeFeedPagingState<String>().startLoading(hangzhou, reset = true, clearLoadedItems = false)
        .applyPage(1, 2, listOf("a", "b"), 3, { it }, reset = true)

    @Test
    fun morePagesAppendUniqueItemsUntilTheTotal() {
        // Two items shown out of a total of 3 means more remain.
        assertTrue(shown.hasMore)

        // Page 2 brings b again. Items are de-duplicated by key, so the list becomes a, b, c. That
        // reaches 3 of 3, so hasMore turns false.
        val next = shown.startLoading(hangzhou, reset = false, clearLoadedItems = false)
            .applyPage(2, 2, listOf("b", "c"), 3, { it }, reset = false)

        assertEquals(listOf("a", "b", "c"), next.items)
        assertFalse(next.hasMore)
        // A reset for a different query key empties the list even though clearLoadedItems is
        // false.
        assertTrue(shown.startLoading(hangzhou.copy(keyword = "西湖"), reset = true, clearLoadedItems = false).items.isEmpty())
    }

    @Test
    fun failuresKeepShownItemsUnlessAskedToClear() {
        // A failed refresh keeps the items and shows an inline message.
        val refreshFailed = shown.startLoading(hangzhou, reset = true, clearLoadedItems = false)
            .stopLoadingWithError(AppLoadFailure.Offline, "离线", reset = true)
        // Clearing the items leaves no inline message; only the failure is recorded.
        val retryFailed = shown.startLoading(hangzhou, reset = true, clearLoadedItems = true)
            .stopLoadingWithError(AppLoadFailure.Offline, "离线", reset = true)
        // A failed load-more keeps the items, sets its own message and clears the loading flag.
        val moreFailed = shown.startLoading(hangzhou, reset = false, clearLoadedItems = false)
            .stopLoadingWithError(AppLoadFailure.LoadFailed, "加载失败", reset = false)

        assertEquals(listOf("a", "b"), refreshFailed.items)
        assertEquals("离线", refreshFailed.inlineErrorMessage)
        assertTrue(retryFailed.items.isEmpty())
        assertNull(retryFailed.inlineErrorMessage)
        assertEquals(AppLoadFailure.Offline, retryFailed.failure)
        assertEquals(listOf("a", "b"), moreFailed.items)
        assertEquals("加载失败", moreFailed.loadMoreErrorMessage)
        assertFalse(moreFailed.isLoadingMore)
    }
}
