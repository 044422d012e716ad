/*
 * Maps each RoutePickerResult to its stableKey, giving displayed results an identity.
 */
package com.talnovik.triptz.feature.route

internal object RouteEditorScreenRouteLocationPickerMapBackgroundDisplayedResultsClosure1x1 : (RoutePickerResult) -> String {
    override fun invoke(result: RoutePickerResult): String = result.stableKey()
}
