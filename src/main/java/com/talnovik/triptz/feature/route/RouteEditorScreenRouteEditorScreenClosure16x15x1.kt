/*
 * Wraps openLocationDetail as a function object that keeps the editing and viewing id holders.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.runtime.MutableState

internal class RouteEditorScreenRouteEditorScreenClosure16x15x1(
    private val editingLocationId: MutableState<String?>,
    private val viewingLocationId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(locationId: String) {
        // Each call forwards the clicked location id along with the same captured holders.
        openLocationDetail(
            editingLocationId = editingLocationId,
            viewingLocationId = viewingLocationId,
            locationId = locationId,
        )
    }
}
