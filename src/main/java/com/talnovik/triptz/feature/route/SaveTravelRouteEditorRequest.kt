/*
 * Serializable request body that carries one route with its groups and locations for a single
 * editor save.
 */
package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

@Serializable
data class SaveTravelRouteEditorRequest(
    val route: SaveTravelRouteEditorRouteRequest,
    val groups: List<SaveTravelRouteEditorGroupRequest>,
    val locations: List<SaveTravelRouteEditorLocationRequest>,
)
