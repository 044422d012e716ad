/*
 * Carries one route location's identifiers, coordinates, sort position and optional details as a
 * serializable request body.
 */
package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

/**
 * When decoding, id, groupId, name, longitude, latitude and sort must be present, while every
 * field with a null default may be missing.
 */
@Serializable
data class SaveTravelRouteEditorLocationRequest(
    val id: String,
    val groupId: String,
    val parentId: String? = null,
    val name: String,
    val locationTypeId: String? = null,
    val coverFileId: String? = null,
    val longitude: Double,
    val latitude: Double,
    val coordinateReference: String? = null,
    val poiId: String? = null,
    val providerSource: String? = null,
    val adminCode: String? = null,
    val address: String? = null,
    val remark: String? = null,
    val sort: Int,
    val startTime: String? = null,
)
