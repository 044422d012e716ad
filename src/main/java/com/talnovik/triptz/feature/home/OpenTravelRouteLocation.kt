/*
 * Holds one travel-route location as a serializable value, with its group and optional parent
 * link, type display details, cover image, coordinates, address data and a sort position.
 */
package com.talnovik.triptz.feature.home

import kotlinx.serialization.Serializable

/**
 * When decoding, id, groupId, name, longitude, latitude and sort must be present because they have
 * no defaults; any other property may be missing from the input and then stays null.
 */
@Serializable
data class OpenTravelRouteLocation(
    val id: String,
    val groupId: String,
    val parentId: String? = null,
    val name: String,
    val locationTypeId: String? = null,
    val locationTypeCode: String? = null,
    val locationTypeName: String? = null,
    val locationTypeIconKey: String? = null,
    val locationTypeColorHex: String? = null,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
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
