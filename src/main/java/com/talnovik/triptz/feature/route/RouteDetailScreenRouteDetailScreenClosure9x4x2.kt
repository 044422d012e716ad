/*
 * Draws the route detail body inside a box and switches between the overview panel and the
 * planning panel by the active tab. The planning panel's callbacks write selections back into the
 * shared MutableState holders. Its navigation callback either parks a location for confirmation or
 * hands it to prepareExternalNavigation with the map config, launcher and feedback state.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.core.map.external.ExternalMapLauncher
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig

@Suppress("FunctionName")
internal class RouteDetailScreenRouteDetailScreenClosure9x4x2(
    private val selectedDayIdForMap: String,
    private val selectedDayIdState: MutableState<String>,
    private val selectedLocationForDetailState: MutableState<RouteLocationPreview?>,
    private val pendingUnknownNavigationLocationState: MutableState<RouteLocationPreview?>,
    private val routeMapRuntimeConfig: RouteMapRuntimeConfig,
    private val feedbackMessageState: MutableState<String>,
    private val effectiveExternalMapLauncher: ExternalMapLauncher,
    private val pendingNavigationState: MutableState<RouteNavigationRequest?>,
    private val activeTabState: MutableState<RouteDetailTab>,
    private val routeForDisplayState: MutableState<RoutePreview>,
    private val editorPresentedState: MutableState<Boolean>,
) : (@Composable (BoxScope) -> Unit) {
    @Composable
    override fun invoke(
        boxScope: BoxScope,
    )  {
    // Any tab other than Overview falls through to the planning panel.
    if (activeTabState.value == RouteDetailTab.Overview) {
        // The metadata callback is remembered with no keys, so one lambda is kept across
        // recompositions, and it only sets editorPresentedState to true.
        RouteOverviewPanel(
            route = routeForDisplayState.value,
            onUpdateMetadata = remember { { editorPresentedState.value = true } },
        )
    } else {
        // The shown day comes from selectedDayIdForMap, fixed at construction, while onDaySelected
        // writes selectedDayIdState. A location with an invalid coordinate skips the Unknown check
        // and goes straight to prepareExternalNavigation, as does a valid one with any known
        // reference. Only a valid coordinate with an Unknown reference is parked in
        // pendingUnknownNavigationLocationState.
        RoutePlanningPanel(
            route = routeForDisplayState.value,
            selectedDayId = selectedDayIdForMap,
            onDaySelected = remember(selectedDayIdState) { { value: String -> selectedDayIdState.value = value } },
            onLocationSelected = remember(selectedLocationForDetailState) { { value: RouteLocationPreview -> selectedLocationForDetailState.value = value } },
            onNavigationRequested = remember(
                pendingUnknownNavigationLocationState,
                routeMapRuntimeConfig,
                feedbackMessageState,
                effectiveExternalMapLauncher,
                pendingNavigationState,
            ) {
                { location: RouteLocationPreview ->
                    // Locations whose coordinate reference is unknown need confirmation before navigating.
                    if (hasValidCoordinate(location) && RouteCoordinateReference.fromWireValue(location.coordinateReference) == RouteCoordinateReference.Unknown) pendingUnknownNavigationLocationState.value = location else prepareExternalNavigation(routeMapRuntimeConfig, feedbackMessageState, effectiveExternalMapLauncher, pendingNavigationState, location)
                }
            },
        )
    }
    }
}
