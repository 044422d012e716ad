/*
 * Wraps deleteLocation as a function object that keeps the editor, content and snapshot holders,
 * so a click handler only has to supply a location id.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.runtime.MutableState

internal class RouteEditorScreenRouteEditorScreenClosure16x17x1(
    private val editor: MutableState<TravelRouteEditor?>,
    private val groups: MutableState<List<TravelRouteEditorGroup>>,
    private val routeSnapshot: MutableState<RoutePreview>,
    private val isDirty: MutableState<Boolean>,
    private val locations: MutableState<List<TravelRouteEditorLocation>>,
    private val route: RoutePreview,
    private val highlightTags: MutableState<List<String>>,
    private val infoTags: MutableState<List<String>>,
) : (String) -> Unit {
    override fun invoke(locationId: String) {
        // route is a plain RoutePreview fixed when this object is built, while routeSnapshot is a
        // holder. Every call passes that same route value along with the current holders and the
        // given locationId.
        deleteLocation(
            editor = editor,
            groups = groups,
            routeSnapshot = routeSnapshot,
            isDirty = isDirty,
            locations = locations,
            route = route,
            highlightTags = highlightTags,
            infoTags = infoTags,
            locationId = locationId,
        )
    }
}
