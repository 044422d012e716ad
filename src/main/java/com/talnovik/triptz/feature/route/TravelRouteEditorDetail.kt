package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

/**
 * Route part of the editor payload, the counterpart of SaveTravelRouteEditorRouteRequest; only name
 * is required.
 */
@Serializable
data class TravelRouteEditorDetail(
    val name: String,
    val description: String? = null,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
    val remark: String? = null,
    val regionCode: String? = null,
    val infoTags: List<String> = emptyList(),
    val highlightTags: List<String> = emptyList(),
)
