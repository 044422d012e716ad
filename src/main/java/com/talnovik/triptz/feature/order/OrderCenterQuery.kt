/*
 * Module-internal pair of search keyword and segment for the order center.
 */
package com.talnovik.triptz.feature.order

internal data class OrderCenterQuery(
    val keyword: String,
    val segment: String,
)
