/*
 * Implements the per-index item content function of a lazy staggered grid. It looks the index up
 * in items and draws a home feed card, handing it the mode and the two open callbacks.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable

import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.route.RoutePreview

class HomeFeedGridPageItemContent(
    private val items: List<Any?>,
    private val mode: HomeMode,
    private val onOpenContent: (PublicContentPreview) -> Unit,
    private val onOpenRoute: (RoutePreview) -> Unit,
) : @Composable (LazyStaggeredGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int,
    ) {
        // The cast fails unless every entry in items is a HomeFeedItem.
        val item = items.get(index) as HomeFeedItem
        // The index goes to the card along with the item; the grid item scope is not used.
        HomeFeedCard(item, index, mode, onOpenContent, onOpenRoute)
    }
}
