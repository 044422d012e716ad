/*
 * Supplies the grid's content type for each index; items.get throws for an index outside the list.
 */
package com.talnovik.triptz.feature.home

class HomeFeedGridPageItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The item is read but not used, so the content type for every cell is null.
        items.get(index)
        return null
    }
}
