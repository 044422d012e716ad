/*
 * Bundles one route with its groups, locations and location type options into a single
 * serializable value; if a list is absent when decoding, it defaults to empty.
 */
package com.talnovik.triptz.feature.route

import kotlinx.serialization.Serializable

@Serializable
data class TravelRouteEditor(
    val route: TravelRouteEditorDetail,
    val groups: List<TravelRouteEditorGroup> = emptyList(),
    val locations: List<TravelRouteEditorLocation> = emptyList(),
    val locationTypes: List<TravelLocationTypeOption> = emptyList(),
)
