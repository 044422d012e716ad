/*
 * Holds a named route group with a sort order; color and remark may be omitted when decoded.
 */
package com.talnovik.triptz.feature.home

import kotlinx.serialization.Serializable

@Serializable
data class OpenTravelRouteGroup(
    val id: String,
    val name: String,
    val sort: Int,
    val colorHex: String? = null,
    val remark: String? = null
)
