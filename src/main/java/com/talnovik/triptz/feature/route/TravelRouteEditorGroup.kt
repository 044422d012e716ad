/*
 * Holds one route group's id, name and sort value; the color and remark fields are optional and
 * default to null.
 */
package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

@Serializable
data class TravelRouteEditorGroup(
    val id: String,
    val name: String,
    val sort: Int,
    val colorHex: String? = null,
    val remark: String? = null,
)
