/*
 * Adapts the renderer's generic parameters to the names the Tianditu content takes and forwards
 * every argument unchanged. The function adds no state or logic of its own.
 */
package com.talnovik.triptz.ui.map

import androidx.compose.runtime.Composable
import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.external.ExternalMapLaunchResult
import com.talnovik.triptz.core.map.external.ExternalMapUri

/**
 * Tianditu content of the renderer: the camera target is the focus location, the camera center
 * the current location and the camera point the region center.
 */
@Composable
internal fun RouteMapRendererContent(
    scene: RouteMapResolvedScene,
    cameraCenter: RouteCoordinate?,
    cameraTarget: RouteCoordinate?,
    cameraPoint: RouteMapPoint?,
    zoomLevel: Int,
    insets: RouteMapViewportInsets,
    mode: RouteMapMode,
    onPointSelected: ((RouteMapPoint) -> Unit)?,
    onCameraIdle: ((RouteMapCameraIdle) -> Unit)?,
    onMarkerClick: ((String, RouteMapPoint) -> Unit)?,
    externalUris: List<ExternalMapUri>,
    onExternalLaunch: ((ExternalMapLaunchResult) -> Unit)?,
    unavailableTitle: String,
    unavailableMessage: String,
) {
    // Whatever this call returns is invoked at once by the trailing (). zoomLevel travels only as
    // cameraRequestToken, and onMarkerClick is wired to onCameraCommandIssued, so both reach the
    // content under those names.
    RouteMapRendererRouteMapRendererClosure3x1(
        scene = scene,
        displayFocusLocation = cameraTarget,
        displayCurrentLocation = cameraCenter,
        displayRegionCenter = cameraPoint,
        cameraRequestToken = zoomLevel,
        viewportInsets = insets,
        mode = mode,
        onMapClick = onPointSelected,
        onCameraIdle = onCameraIdle,
        onCameraCommandIssued = onMarkerClick,
        externalMapUris = externalUris,
        onExternalMapResult = onExternalLaunch,
        unavailableTitle = unavailableTitle,
        unavailableDescription = unavailableMessage,
    )()
}
