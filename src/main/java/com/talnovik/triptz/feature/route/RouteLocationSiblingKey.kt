package com.talnovik.triptz.feature.route

/**
 * Identifies one set of sibling locations: those in the same group with the
 * same parentId (null for points without a parent).
 */
internal data class RouteLocationSiblingKey(
    val groupId: String,
    val parentId: String?
)
