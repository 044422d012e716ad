/*
 * Holds a route's editor fields for kotlinx serialization; only name is required.
 */
package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

/**
 * Missing optional fields in input decode to null instead of failing.
 */
@Serializable
data class SaveTravelRouteEditorRouteRequest(
    val name: String,
    val description: String? = null,
    val coverFileId: String? = null,
    val remark: String? = null,
    val regionCode: String? = null,
    val infoTags: List<String>? = null,
    val highlightTags: List<String>? = null,
)
