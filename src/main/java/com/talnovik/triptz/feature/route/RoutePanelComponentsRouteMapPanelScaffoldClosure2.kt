/*
 * Hosts the route map scaffold in a full-size BoxWithConstraints and records the box's measured
 * pixel height into a shared int state. The class acts as a composable lambda: invoking it sets up
 * the measuring box, then builds the inner scaffold closure from its inputs and runs it in the
 * box's constraint scope. This class writes the height state but does not pass it on, so other
 * code reads the height only through the shared state object.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.external.ExternalMapLaunchResult
import com.talnovik.triptz.core.map.external.ExternalMapUri
import com.talnovik.triptz.ui.map.RouteMapViewportInsets

/**
 * Every constructor field except viewportHeightPx goes unchanged to the inner closure as a
 * positional argument, so the order here must match that closure's parameter order.
 */
internal class RoutePanelComponentsRouteMapPanelScaffoldClosure2(
    private val viewportHeightPx: MutableIntState,
    private val route: RoutePreview,
    private val mapViewportInsets: RouteMapViewportInsets,
    private val externalMapUris: List<ExternalMapUri>,
    private val onExternalMapResult: (ExternalMapLaunchResult) -> Unit,
    private val currentLocation: RouteCoordinate?,
    private val mapDayId: String,
    private val isEditorPanel: Boolean,
    private val routeDetailMarkerTestTag: String,
    private val title: String,
    private val trailingIcon: Int,
    private val onBack: () -> Unit,
    private val onTrailingClick: () -> Unit,
    private val effectivePanelFraction: Float,
    private val panelTestTag: String,
    private val topOverlay: @Composable BoxScope.() -> Unit,
    private val floatingOverlay: @Composable BoxScope.() -> Unit,
    private val panelTopPx: MutableIntState,
    private val panelHandleHeight: Dp,
    private val panelContent: @Composable ColumnScope.() -> Unit,
    private val latestPanelFraction: State<Float>,
    private val onPanelFractionChange: (Float) -> Unit,
    private val currentPanelFraction: MutableFloatState,
    private val panelHandleTestTag: String,
    private val panelAccessory: @Composable BoxScope.() -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Filling all available space makes the reported height that of the whole viewport rather
        // than the height of the content.
        val modifier = Modifier.fillMaxSize()
        // Records the measured viewport height for panel layout.
        val onPositioned: (LayoutCoordinates) -> Unit = remember {
            { coordinates ->
                viewportHeightPx.intValue = coordinates.size.height
            }
        }
        // onGloballyPositioned runs after layout, so a 2400-pixel-tall box stores 2400 only once
        // layout has finished. remember keeps one callback instance across recompositions. The
        // inner closure is rebuilt each time this content runs and is invoked with the
        // BoxWithConstraints scope as its receiver.
        BoxWithConstraints(
            modifier = modifier.onGloballyPositioned(onPositioned),
            content = { RoutePanelComponentsRouteMapPanelScaffoldClosure2x2(
                route,
                mapViewportInsets,
                externalMapUris,
                onExternalMapResult,
                currentLocation,
                mapDayId,
                isEditorPanel,
                routeDetailMarkerTestTag,
                title,
                trailingIcon,
                onBack,
                onTrailingClick,
                effectivePanelFraction,
                panelTestTag,
                topOverlay,
                floatingOverlay,
                panelTopPx,
                panelHandleHeight,
                panelContent,
                latestPanelFraction,
                onPanelFractionChange,
                currentPanelFraction,
                panelHandleTestTag,
                panelAccessory,
            )(this) },
        )
    }
}
