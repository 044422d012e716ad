/*
 * Serializable payload saving one route editor group; colorHex and remark default to null.
 */
package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

@Serializable
data class SaveTravelRouteEditorGroupRequest(
    val id: String,
    val name: String,
    val sort: Int,
    val colorHex: String? = null,
    val remark: String? = null,
)
