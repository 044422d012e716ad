package com.talnovik.triptz.feature.route

// Reference to stableKey, used to key the default picker results.
internal object RouteEditorScreenRouteLocationPickerScreenDefaultResultsClosure1x1 : (RoutePickerResult) -> String {
    /**
     * Delegates unchanged to stableKey, so default results share the same key for the same result.
     */
    override fun invoke(p0: RoutePickerResult): String = p0.stableKey()
}
