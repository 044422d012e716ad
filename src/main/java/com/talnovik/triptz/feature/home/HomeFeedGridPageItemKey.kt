/*
 * Adapts a key function that takes both index and item to the grid's per-index key lookup. The
 * keys it returns must be unique within the grid, as Compose lazy layouts require.
 */
package com.talnovik.triptz.feature.home

class HomeFeedGridPageItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    /**
     * Gives the grid a key for the item at this index by passing both the index and the item to
     * the caller's key function.
     */
    override fun invoke(index: Int): Any {
        return key(
            index, items.get(index)
        )
    }
}
