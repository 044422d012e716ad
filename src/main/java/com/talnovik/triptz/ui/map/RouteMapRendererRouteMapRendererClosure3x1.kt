/*
 * Bundles the inputs for one map render into an object that can be called as a composable lambda,
 * so the map content can be passed around as a plain value. Calling it draws TianDiTuRouteMap at
 * full size, passing each field through unchanged. Markers, route points and the focus point come
 * from the resolved scene. The focus location becomes initialCenter, while the current location
 * and region center go in as fallbackCenter and fallbackPoint.
 */
package com.talnovik.triptz.ui.map

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.external.ExternalMapLaunchResult
import com.talnovik.triptz.core.map.external.ExternalMapUri
import com.talnovik.triptz.ui.map.tianditu.TianDiTuRouteMap

/**
 * Every field is fixed at construction, so a render with new inputs needs a new instance.
 */
internal class RouteMapRendererRouteMapRendererClosure3x1(
    private val scene: RouteMapResolvedScene,
    private val displayFocusLocation: RouteCoordinate?,
    private val displayCurrentLocation: RouteCoordinate?,
    private val displayRegionCenter: RouteMapPoint?,
    private val cameraRequestToken: Int,
    private val viewportInsets: RouteMapViewportInsets,
    private val mode: RouteMapMode,
    private val onMapClick: ((RouteMapPoint) -> Unit)?,
    private val onCameraIdle: ((RouteMapCameraIdle) -> Unit)?,
    private val onCameraCommandIssued: ((String, RouteMapPoint) -> Unit)?,
    private val externalMapUris: List<ExternalMapUri>,
    private val onExternalMapResult: ((ExternalMapLaunchResult) -> Unit)?,
    private val unavailableTitle: String,
    private val unavailableDescription: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Several parameter names change here: onMapClick becomes onPointSelected,
        // onCameraCommandIssued becomes onCommand, and onExternalMapResult becomes
        // onExternalLaunch.
        TianDiTuRouteMap(
            markers = scene.markers,
            modifier = Modifier.fillMaxSize(),
            routePoints = scene.routePoints,
            focusPoint = scene.focusPoint,
            initialCenter = displayFocusLocation,
            fallbackCenter = displayCurrentLocation,
            fallbackPoint = displayRegionCenter,
            cameraRequestToken = cameraRequestToken,
            insets = viewportInsets,
            mode = mode,
            onPointSelected = onMapClick,
            onCameraIdle = onCameraIdle,
            onCommand = onCameraCommandIssued,
            externalMapUris = externalMapUris,
            onExternalLaunch = onExternalMapResult,
            unavailableTitle = unavailableTitle,
            unavailableDescription = unavailableDescription,
        )
    }
}
