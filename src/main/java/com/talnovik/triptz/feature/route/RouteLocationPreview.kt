/*
 * Holds one route location for display, with optional coordinates and provider details, and nests
 * further locations through children.
 */
package com.talnovik.triptz.feature.route

/**
 * As a data class, two previews with equal fields, children included, compare equal; sort defaults
 * to 0 and children to an empty list.
 */
data class RouteLocationPreview(
    val id: String,
    val name: String,
    val type: String,
    val timeText: String,
    val address: String,
    val remark: String,
    val longitude: Double? = null,
    val latitude: Double? = null,
    val coordinateReference: String? = null,
    val poiId: String? = null,
    val providerSource: String? = null,
    val adminCode: String? = null,
    val coverUrl: String? = null,
    val locationTypeIconKey: String? = null,
    val locationTypeColorHex: String? = null,
    val children: List<RouteLocationPreview> = emptyList(),
    val groupId: String? = null,
    val parentId: String? = null,
    val startTime: String? = null,
    val sort: Int = 0,
    val planningOrderIncomplete: Boolean = false
)
