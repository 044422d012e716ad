/*
 * Holds an insert position: a group, an optional parent and preceding item, or first place.
 */
package com.talnovik.triptz.feature.route

public data class RouteInsertTarget(
    val groupId: String,
    val parentId: String? = null,
    val afterId: String? = null,
    val insertFirst: Boolean = false,
)
