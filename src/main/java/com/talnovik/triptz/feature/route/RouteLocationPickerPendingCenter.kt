/*
 * Holds a selection's coordinates awaiting camera centering; expectedCommandId stays null until a
 * matching camera command tags it.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.map.RouteCoordinateReference

internal data class RouteLocationPickerPendingCenter(
    val selectionId: String,
    val longitude: Double,
    val latitude: Double,
    val coordinateReference: RouteCoordinateReference,
    val expectedCommandId: String? = null
)
