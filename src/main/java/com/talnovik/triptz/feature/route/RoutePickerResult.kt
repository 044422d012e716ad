/*
 * Immutable value holding a place's id, display text, a longitude and latitude pair, and optional
 * address, city and provider details.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.map.RouteCoordinateReference

/**
 * coordinateReference defaults to the Unknown reference's wire value, and each nullable field
 * defaults to null, so callers may leave them out.
 */
data class RoutePickerResult(
    val id: String,
    val title: String,
    val subtitle: String,
    val longitude: Double,
    val latitude: Double,
    val coordinateReference: String = RouteCoordinateReference.Unknown.wireValue,
    val poiId: String? = null,
    val providerSource: String? = null,
    val adminCode: String? = null,
    val address: String? = null,
    val district: String? = null,
    val cityName: String? = null,
    val cityCode: String? = null,
)
