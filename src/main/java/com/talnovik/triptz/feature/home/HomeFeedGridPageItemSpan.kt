/*
 * Adapts a span function that takes both index and item to the staggered grid's per-index span
 * lookup. This lets a caller choose a span by what the item is, for example a full line for one
 * kind of item.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class HomeFeedGridPageItemSpan(
    private val span: (Int, Any?) -> StaggeredGridItemSpan,
    private val items: List<Any?>,
) : (Int) -> StaggeredGridItemSpan {

    /**
     * Gives the span for the item at this index by passing both the index and the item to the
     * caller's span function.
     */
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span(
            index,
            items.get(index)
        )
    }
}
