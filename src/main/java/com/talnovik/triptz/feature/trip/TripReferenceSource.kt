/*
 * Maps each reference origin to a display title and a scope string.
 */
package com.talnovik.triptz.feature.trip

internal enum class TripReferenceSource(
    val title: String,
    val sourceScope: String,
) {
    Created("我创建", "mine"),
    Favorite("我收藏", "favorite"),
}
