package com.talnovik.triptz.feature.route

// Reference to stableKey, used when the selection is updated from the map.
internal object RouteEditorScreenRouteLocationPickerScreenUpdateSelectionFromMapClosure : (RoutePickerResult) -> String {
    /**
     * Uses the same stableKey as the default results, so a selection made on the map matches those
     * keys.
     */
    override fun invoke(p0: RoutePickerResult): String = p0.stableKey()
}
