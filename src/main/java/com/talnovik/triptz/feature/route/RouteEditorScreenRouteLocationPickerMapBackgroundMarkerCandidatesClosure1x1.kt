/*
 * Maps each RoutePickerResult to its stableKey, giving marker candidates an identity.
 */
package com.talnovik.triptz.feature.route

internal object RouteEditorScreenRouteLocationPickerMapBackgroundMarkerCandidatesClosure1x1 : (RoutePickerResult) -> String {
    override fun invoke(result: RoutePickerResult): String = result.stableKey()
}
