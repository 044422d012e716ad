/*
 * Builds the route screen layer by layer inside a constrained box: a full-size route map at the
 * back, top chrome with back and trailing actions, and a bottom sheet panel whose height follows a
 * fraction of the container. A drag handle at the top of the panel passes the container height,
 * the latest fraction, the change callback and the mutable fraction state to a remembered pointer
 * handler. Each layout pass writes the panel's top edge, in root pixels, into caller-owned int
 * state. Caller overlays are drawn last, so they sit above everything else.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.external.ExternalMapLaunchResult
import com.talnovik.triptz.core.map.external.ExternalMapUri
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.map.RouteMapViewportInsets
import kotlin.ranges.coerceAtLeast

/**
 * Holds every value the screen needs as constructor fields and runs as a composable function of
 * the box-with-constraints scope, so its body can read maxHeight and use align.
 */
internal class RoutePanelComponentsRouteMapPanelScaffoldClosure2x2(
    private val route: RoutePreview,
    private val mapViewportInsets: RouteMapViewportInsets,
    private val externalMapUris: List<ExternalMapUri>,
    private val onExternalMapResult: (ExternalMapLaunchResult) -> Unit,
    private val currentLocation: RouteCoordinate?,
    private val mapDayId: String?,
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
) : @Composable (BoxWithConstraintsScope) -> Unit {
    
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) = with(scope) {
        val density = LocalDensity.current
        // The container height in pixels is clamped to at least 1, so a zero-height container
        // gives the drag handler 1 px instead of 0.
        val containerHeightPx = with(density) { maxHeight.toPx() }.coerceAtLeast(1f)

        // The map is declared first, so it fills the box and draws beneath all later children.
        RouteMapBackground(
            route = route,
            modifier = Modifier.fillMaxSize(),
            insets = mapViewportInsets,
            externalMapUris = externalMapUris,
            onExternalMapResult = onExternalMapResult,
            currentLocation = currentLocation,
            mapDayId = mapDayId,
        )
        // Editor panels skip this marker, so only the detail variant exposes
        // routeDetailMarkerTestTag.
        if (!isEditorPanel) {
            // Invisible marker that lets tests recognise the route detail panel.
            Box(
                modifier = Modifier
                    .size(1.dp)
                    .align(Alignment.TopStart)
                    .testTag(routeDetailMarkerTestTag),
            )
        }
        // The trailing icon id is wrapped as a brand icon, and a trailing tap is routed to
        // onTrailingClick.
        RouteTopChrome(
            title = title,
            moreIcon = TriptzBrandIcon(trailingIcon),
            onBack = onBack,
            onMore = onTrailingClick,
            modifier = Modifier.align(Alignment.TopCenter),
        )
        // The panel takes effectivePanelFraction of the container height from the bottom; for
        // example, 0.5 of an 800 px container gives 400 px, with its top at y = 400 in root
        // coordinates when the box starts at the root origin, and that y is truncated to an int
        // and stored in panelTopPx.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(effectivePanelFraction)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Color.White.copy(alpha = 0.98f))
                .onGloballyPositioned { coordinates ->
                    panelTopPx.intValue = coordinates.positionInRoot().y.toInt()
                }
                .testTag(panelTestTag),
            verticalArrangement = Arrangement.Top,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(panelHandleHeight),
                contentAlignment = Alignment.Center,
            ) {
                // pointerInput is keyed on containerHeightPx, so the gesture handler restarts when
                // the height changes. The handler object is remembered against all four of its
                // inputs and is rebuilt only when one of them changes.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .pointerInput(
                            containerHeightPx,
                            remember(latestPanelFraction, containerHeightPx, onPanelFractionChange, currentPanelFraction) {
                                RoutePanelComponentsRouteMapPanelScaffoldClosure2x2x2x1x1x1(
                                    latestPanelFraction,
                                    containerHeightPx,
                                    onPanelFractionChange,
                                    currentPanelFraction,
                                )
                            },
                        )
                        .testTag(panelHandleTestTag),
                    contentAlignment = Alignment.Center,
                ) {
                    // A 44 × 5 dp grey pill is the visible grip, centered inside the draggable
                    // area.
                    Box(
                        modifier = Modifier
                            .size(width = 44.dp, height = 5.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color(0xFFD4D4D8)),
                    )
                }
                // The accessory is declared after the drag box in the same handle row, so it is
                // drawn above the grip area.
                panelAccessory()
            }
            // The content column fills the space left below the handle and places caller content
            // 14 dp apart.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                panelContent()
            }
        }
        // Both overlays come last, so they draw above the map, the chrome and the panel, and
        // floatingOverlay draws above topOverlay.
        topOverlay()
        floatingOverlay()
    }
}
