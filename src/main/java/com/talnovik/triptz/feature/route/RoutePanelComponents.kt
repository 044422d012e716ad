/*
 * Builds a route screen where a map fills the background and a draggable bottom sheet rises over
 * it, along with helpers that turn route locations into map markers. RouteMapPanelScaffold
 * measures the map's height and the sheet handle's height. It derives the sheet's top edge from a
 * height fraction clamped to 0.34..0.90 and turns handle drags back into fraction changes, kept
 * either locally or by the caller. RouteMapBackground keeps the locations whose coordinates can be
 * shown in the Tianditu reference and requests road geometry for them. It also shows driving and
 * walking choices and a retry button, each of which bumps a revision counter.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateProjector
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.core.map.external.ExternalMapLaunchResult
import com.talnovik.triptz.core.map.external.ExternalMapUri
import com.talnovik.triptz.core.map.tianditu.TiandituRouteTransportMode
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.component.ScreenScaffold
import com.talnovik.triptz.ui.map.RouteMapMarker
import com.talnovik.triptz.ui.map.RouteMapPoint
import com.talnovik.triptz.ui.map.RouteMapRenderer
import com.talnovik.triptz.ui.map.RouteMapViewportInsets
import com.talnovik.triptz.ui.map.LocalRouteMapCurrentLocation
import com.talnovik.triptz.ui.map.LocalRouteMapRuntimeConfig
import com.talnovik.triptz.ui.map.LocalTiandituWebService
import com.talnovik.triptz.ui.theme.TriptzColors

@Composable
fun RouteMapPanelScaffold(
    route: RoutePreview,
    title: String?,
    initialFraction: Float,
    testTag: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    moreIcon: TriptzBrandIcon = TriptzBrandIcons.More,
    onMore: () -> Unit = {},
    onFractionChange: ((Float) -> Unit)? = null,
    peekHeight: Dp = 52.dp,
    handleContent: @Composable BoxScope.() -> Unit = {},
    headerContent: @Composable BoxScope.() -> Unit = {},
    footerContent: @Composable BoxScope.() -> Unit = {},
    externalMapUris: List<ExternalMapUri> = emptyList(),
    onExternalMapResult: ((ExternalMapLaunchResult) -> Unit)? = null,
    currentLocation: RouteCoordinate? = LocalRouteMapCurrentLocation.current,
    mapDayId: String? = null,
    panelContent: @Composable ColumnScope.() -> Unit
) {
    // Any testTag starting with "route-editor" selects the editor panel and handle tags; otherwise
    // the detail tags are used. The owner tag depends only on route.isOwner.
    val isEditor = testTag.startsWith("route-editor")
    val panelTag = if (isEditor) "route-editor-panel" else "route-detail-panel"
    val handleTag = if (isEditor) "route-editor-panel-handle" else "route-detail-panel-handle"
    val ownerTag = if (route.isOwner) "route-detail-owned" else "route-detail-public"
    // Keyed on initialFraction, so a new initial value replaces the local fraction. It is clamped
    // on entry, so 0.2 starts the sheet at 0.34.
    var internalFraction by remember(initialFraction) {
        mutableFloatStateOf(initialFraction.coerceIn(0.34f, 0.90f))
    }
    // When a callback is given the sheet is controlled: it shows the caller's clamped
    // initialFraction (0.95 becomes 0.90) and internalFraction is ignored.
    val fraction = if (onFractionChange == null) internalFraction else initialFraction.coerceIn(0.34f, 0.90f)
    // The drag lambdas read this state, so each delta is added to the latest fraction rather than
    // to one captured in an earlier composition.
    val panelFraction by rememberUpdatedState(fraction)

    // Clamps the fraction and hands it to the caller, or keeps it locally when no callback is given.
    fun updatePanelFraction(nextFraction: Float) {
        val coerced = nextFraction.coerceIn(0.34f, 0.90f)
        if (onFractionChange == null) {
            internalFraction = coerced
        } else {
            onFractionChange(coerced)
        }
    }
    // parentHeightPx comes from the map's onSizeChanged and peekHeightPx from the handle strip's.
    // Both stay 0 until the first measure.
    var parentHeightPx by remember { mutableIntStateOf(0) }
    var peekHeightPx by remember { mutableIntStateOf(0) }
    // The map is inset at the bottom by the panel's peek area. With parentHeightPx 2000 and
    // peekHeightPx 150, bottom is 150. Before the first measure both are 0, so bottom is 0, and
    // the clamp keeps it within 0..parentHeightPx.
    val mapInsets = remember(parentHeightPx, peekHeightPx) {
        RouteMapViewportInsets(
            bottomPx = peekHeightPx.coerceIn(0, parentHeightPx.coerceAtLeast(0))
        )
    }
    ScreenScaffold(
        modifier = modifier
            .testTag(testTag),
        containerColor = TriptzColors.backgroundSecondary
    ) {
        // Caps the panel body at 90% of the map height, the same as the upper clamp on the
        // fraction.
        val availableFraction = 0.90f
        val expandedHeightPx = parentHeightPx
        // With parentHeightPx 2000 and fraction 0.5 the target is 1000 px, raised to at least the
        // peek height and lowered to at most the parent height. Peek 150 with parent 100 yields
        // 100. Before measuring, both are 0, so the target becomes 1.
        val expandedTargetPx = (expandedHeightPx * fraction).roundToInt()
            .coerceAtLeast(peekHeightPx.coerceAtLeast(1))
            .coerceAtMost(expandedHeightPx.coerceAtLeast(1))
        // Continuing the example, the top edge is 2000 - 1000 = 1000 px. It is 0 only when the
        // sheet covers the whole height, which is what turns on surfaceVisible below.
        val visibleTopPx = (parentHeightPx - expandedTargetPx).coerceAtLeast(0)
        Box(modifier = Modifier.fillMaxSize()) {
            // The map fills the box, so the height it reports is the full content height that
            // every sheet calculation divides or multiplies by.
            RouteMapBackground(
                route = route,
                externalMapUris = externalMapUris,
                onExternalMapResult = onExternalMapResult,
                currentLocation = currentLocation,
                mapDayId = mapDayId,
                insets = mapInsets,
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { parentHeightPx = it.height }
            )
            // The top chrome is drawn after the map so it sits above it. The sheet is drawn last
            // and covers the chrome once it rises to the top.
            RouteTopChrome(
                title = title,
                moreIcon = moreIcon,
                onBack = onBack,
                onMore = onMore
            )
            // Drags arrive in px and become fraction deltas. Dragging up 200 px on a 2000 px map
            // adds 0.1, taking 0.5 to 0.6, and dragging down subtracts the same way.
            // updatePanelFraction then clamps the result.
            RouteBottomPanelSurface(
                parentHeight = parentHeightPx,
                visibleTop = visibleTopPx,
                fraction = fraction,
                testTag = panelTag,
                modifier = Modifier.align(Alignment.BottomCenter),
                handleAreaHeight = peekHeight,
                handleTestTag = handleTag,
                onDragUp = { delta ->
                    updatePanelFraction(panelFraction + (delta / parentHeightPx))
                },
                onDragDown = { delta ->
                    updatePanelFraction(panelFraction - (delta / parentHeightPx))
                },
                onHandleHeightChange = { peekHeightPx = it },
                handleContent = handleContent
            ) {
                // The body's maximum height is 90% of the parent, for example 1800 px on a 2000 px
                // map.
                RouteBottomAreaContent(
                    surfaceVisible = visibleTopPx == 0,
                    ownerTag = ownerTag,
                    maxHeight = expandedHeightPx * availableFraction,
                    headerContent = headerContent,
                    footerContent = footerContent,
                    content = panelContent
                )
            }
        }
    }
}

@Composable
fun RouteMapBackground(
    route: RoutePreview,
    modifier: Modifier = Modifier,
    insets: RouteMapViewportInsets = RouteMapViewportInsets(),
    externalMapUris: List<ExternalMapUri> = emptyList(),
    onExternalMapResult: ((ExternalMapLaunchResult) -> Unit)? = null,
    currentLocation: RouteCoordinate? = LocalRouteMapCurrentLocation.current,
    mapDayId: String? = null,
) {
    // Changing route.id resets the mode to Driving. Changing the day or the route resets the
    // revision to 0.
    var transportMode by remember(route.id) { mutableStateOf(TiandituRouteTransportMode.Driving) }
    var geometryRevision by remember(mapDayId, route.id) { mutableIntStateOf(0) }
    // Markers exist only for locations that have both coordinates. They are then narrowed to those
    // projectable into the Tianditu reference, and those points are what road geometry is
    // requested for.
    val markers = route.toRouteMapMarkers(mapDayId = mapDayId)
    val renderableMarkers = markers.filter { it.isDisplayCompatible() }
    val renderablePoints = renderableMarkers.map { it.point }
    val timelineLocations = route.routeLocationsForMap(mapDayId)
    // Counts the day's locations whose planning order is incomplete or that cannot yield a road
    // request point. Any nonzero count replaces the geometry status with a fixed message.
    val invalidLocationCount = timelineLocations.count {
        it.planningOrderIncomplete || !it.isRouteRoadGeometryAvailable()
    }
    val routeMapConfig = LocalRouteMapRuntimeConfig.current
    val routeTiandituService = LocalTiandituWebService.current
    // Mode and revision are passed in alongside the points. Changing either is how the controls
    // below ask for new geometry.
    val geometryState = rememberRouteRoadGeometry(
        routePoints = renderablePoints,
        runtimeConfig = routeMapConfig,
        service = routeTiandituService,
        invalidLocationCount = invalidLocationCount,
        mode = transportMode,
        revision = geometryRevision,
    )
    val polyline = routeMapPolylineForRoadGeometry(geometryState)
    // The incomplete-location message takes precedence. Otherwise the geometry state supplies the
    // text, and a null result shows no pill.
    val statusText = when {
        invalidLocationCount > 0 -> "\u90e8\u5206\u5730\u70b9\u4f4d\u7f6e\u4e0d\u5b8c\u6574\uff0c\u8bf7\u8865\u5145\u540e\u91cd\u8bd5"
        else -> geometryState.statusMessage()
    }
    // The route's cover colours form a gradient behind the map renderer.
    Box(
        modifier = modifier
            .testTag("route-map-background")
            .background(Brush.verticalGradient(listOf(route.coverStart, route.coverEnd)))
    ) {
        // Markers use the raw renderable points, while the drawn line comes from the road
        // geometry. The camera centres on the current location when one is known.
        RouteMapRenderer(
            markers = renderableMarkers,
            modifier = Modifier.fillMaxSize(),
            routePoints = polyline,
            externalUris = externalMapUris,
            onExternalLaunch = onExternalMapResult,
            cameraCenter = currentLocation,
            insets = insets,
            unavailableTitle = "\u8def\u7ebf\u5730\u56fe\u6682\u4e0d\u53ef\u7528",
            unavailableMessage = "\u5730\u56fe\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
        )
        // The top chrome ends 60 dp below the status bar (12 dp padding plus 48 dp height), so 72
        // dp of top padding places these controls just beneath it.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 72.dp, start = 16.dp, end = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            RouteRoadPlanningControls(
                mode = transportMode,
                onModeChange = { nextMode ->
                    if (nextMode != transportMode) {
                        transportMode = nextMode
                        geometryRevision += 1
                    }
                },
                showRetry = geometryState is RouteRoadGeometryState.Unavailable,
                onRetry = {
                    geometryRevision += 1
                }
            )
            if (statusText != null) {
                RouteMapStatusPill(
                    text = statusText,
                    testTag = "route-road-geometry-status"
                )
            }
        }
    }
}

/**
 * The choices only report the mode that was tapped; the caller decides whether it changes
 * anything.
 */
@Composable
private fun RouteRoadPlanningControls(
    mode: TiandituRouteTransportMode,
    onModeChange: (TiandituRouteTransportMode) -> Unit,
    showRetry: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.90f))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RouteRoadTransportChoice(
            label = "\u9a7e\u8f66",
            selected = mode == TiandituRouteTransportMode.Driving,
            testTag = "route-road-transport-driving",
            onClick = { onModeChange(TiandituRouteTransportMode.Driving) }
        )
        RouteRoadTransportChoice(
            label = "\u6b65\u884c",
            selected = mode == TiandituRouteTransportMode.Walking,
            testTag = "route-road-transport-walking",
            onClick = { onModeChange(TiandituRouteTransportMode.Walking) }
        )
        // The retry target keeps the same 48 dp minimum size as the mode choices.
        if (showRetry) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .clickable(onClick = onRetry)
                    .heightIn(min = 48.dp)
                    .widthIn(min = 48.dp)
                    .padding(horizontal = 10.dp, vertical = 7.dp)
                    .testTag("route-road-geometry-retry"),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "\u91cd\u8bd5",
                    style = MaterialTheme.typography.labelSmall,
                    color = TriptzColors.brandGreenDark,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
private fun RouteRoadTransportChoice(
    label: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    // The selected flag drives both the fill colour and the semantics selected property, so
    // accessibility services and tests can see the current mode.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) TriptzColors.brandGreen else Color.Transparent)
            .clickable(onClick = onClick)
            .heightIn(min = 48.dp)
            .widthIn(min = 48.dp)
            .padding(horizontal = 10.dp, vertical = 7.dp)
            .semantics { this.selected = selected }
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = if (selected) Color.White else TriptzColors.textSecondary,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun RouteMapStatusPill(text: String, testTag: String) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.64f))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag(testTag),
        style = MaterialTheme.typography.labelSmall,
        color = Color.White
    )
}

/**
 * Locations missing longitude or latitude are dropped without notice, so the list can be shorter
 * than the day's locations. Each marker takes its id, name and address from the location.
 */
fun RoutePreview.toRouteMapMarkers(mapDayId: String? = null): List<RouteMapMarker> =
    routeLocationsForMap(mapDayId).mapNotNull { location ->
        location.toRouteMapPoint()?.let { point ->
            RouteMapMarker(
                id = location.id,
                point = point,
                title = location.name,
                subtitle = location.address,
            )
        }
    }

/**
 * Applies the same display filter RouteMapBackground uses, giving the markers actually drawn on
 * the map.
 */
fun RoutePreview.toRenderableRouteMapMarkers(mapDayId: String? = null): List<RouteMapMarker> =
    toRouteMapMarkers(mapDayId).filter { it.isDisplayCompatible() }

/**
 * Returns null when either coordinate is null. The stored coordinate reference is parsed from its
 * wire value.
 */
private fun RouteLocationPreview.toRouteMapPoint(): RouteMapPoint? {
    val markerLongitude = longitude ?: return null
    val markerLatitude = latitude ?: return null
    return RouteMapPoint(
        longitude = markerLongitude,
        latitude = markerLatitude,
        coordinateReference = RouteCoordinateReference.fromWireValue(coordinateReference),
    )
}

/**
 * A marker is compatible when its point can be projected into the Tianditu reference. A null
 * projection excludes it from display and from the geometry request.
 */
private fun RouteMapMarker.isDisplayCompatible(): Boolean {
    return RouteCoordinateProjector.projectForRouteMapDisplay(
        coordinate = RouteCoordinate(
            longitude = point.longitude,
            latitude = point.latitude,
            reference = point.coordinateReference,
        ),
        targetReference = RouteCoordinateReference.Tianditu,
    ) != null
}

/**
 * A location counts as usable only when it has a point and converting that single point yields
 * exactly one request point. A null result or any other size counts as unavailable.
 */
private fun RouteLocationPreview.isRouteRoadGeometryAvailable(): Boolean {
    val point = toRouteMapPoint() ?: return false
    val requestPoints = routeRoadGeometryTiandituRequestPoints(listOf(point))
    return requestPoints?.size == 1
}

@Composable
internal fun RouteTopChrome(
    title: String?,
    moreIcon: TriptzBrandIcon,
    onBack: () -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A null or blank title becomes null, so a spacer is shown instead of empty text.
    val screenTitle = title?.takeIf { it.isNotBlank() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp)
            .height(48.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.86f))
                .clickable(onClick = onBack)
                .testTag("route-page-back"),
            contentAlignment = Alignment.Center
        ) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Back,
                contentDescription = "\u8fd4\u56de",
                modifier = Modifier.size(20.dp),
                tint = TriptzColors.textPrimary
            )
        }
        // Both branches take weight 1, which keeps the more button at the right edge whether or
        // not a title is shown.
        if (screenTitle == null) {
            Spacer(Modifier.weight(1f))
        } else {
            Text(
                text = screenTitle,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                color = TriptzColors.textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.86f))
                .clickable(onClick = onMore)
                .testTag("route-page-more"),
            contentAlignment = Alignment.Center
        ) {
            TriptzBrandIcon(
                icon = moreIcon,
                contentDescription = "\u66f4\u591a\u64cd\u4f5c",
                modifier = Modifier.size(20.dp),
                tint = TriptzColors.textPrimary
            )
        }
    }
}

@Composable
fun RouteMetricPill(title: String, modifier: Modifier = Modifier) {
    // The 999 dp corner radius rounds the pill fully at any text height.
    Text(
        text = title,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(TriptzColors.backgroundTertiary)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelSmall,
        color = TriptzColors.textSecondary,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Clamps the fraction to 0.34..0.90, keeps it in [current] and hands it to [onChange].
 */
internal fun updatePanelFraction(onChange: (Float) -> Unit, current: MutableFloatState, fraction: Float) {
    // The clamped value is written to the state before the callback runs, so the callback sees the
    // state already updated.
    val coerced = fraction.coerceIn(0.34f, 0.90f)
    current.floatValue = coerced
    onChange(coerced)
}

/**
 * The bottom sheet over the map: its top edge sits at [visibleTop] px, the handle strip is the only
 * drag target and reports upward and downward drags in px.
 */
@Composable
internal fun RouteBottomPanelSurface(
    parentHeight: Int,
    visibleTop: Int,
    fraction: Float,
    testTag: String,
    modifier: Modifier = Modifier,
    handleAreaHeight: Dp,
    handleTestTag: String,
    onDragUp: (Float) -> Unit,
    onDragDown: (Float) -> Unit,
    onHandleHeightChange: (Int) -> Unit,
    handleContent: @Composable BoxScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Before the first measure the parent height is 0, so the fraction sizes the panel instead.
    val panelHeightModifier = if (parentHeight > 0) {
        // The panel spans from its top edge to the bottom: with parent 2000 and visibleTop 1000,
        // it is 1000 px, converted to dp.
        Modifier.height(with(density) { (parentHeight - visibleTop).coerceAtLeast(0).toDp() })
    } else {
        // fillMaxHeight takes this fraction of the incoming maximum height.
        Modifier.fillMaxHeight(fraction)
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(panelHeightModifier)
            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(Color.White.copy(alpha = 0.98f))
            .testTag(testTag),
    ) {
        // The strip's measured height is reported upward. It becomes the map's bottom inset and
        // the minimum sheet height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(handleAreaHeight)
                .onSizeChanged { onHandleHeightChange(it.height) },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .pointerInput(onDragUp, onDragDown) {
                        // Each change is consumed, so the drag is not handled again elsewhere.
                        // Screen y grows downward, so a negative amount is an upward drag and is
                        // passed as a positive px value. Zero goes to onDragDown.
                        detectVerticalDragGestures { change, dragAmount ->
                            change.consume()
                            if (dragAmount < 0f) onDragUp(-dragAmount) else onDragDown(dragAmount)
                        }
                    }
                    .testTag(handleTestTag),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(width = 44.dp, height = 5.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFFD4D4D8)),
                )
            }
            // The handle content is drawn after the drag layer, so it sits above it inside the
            // strip.
            handleContent()
        }
        // The caller's content follows the handle strip inside the clipped, rounded sheet.
        content()
    }
}

/**
 * Header, scrollable body and footer of the bottom panel; the body is capped at [maxHeight] px.
 */
@Composable
internal fun RouteBottomAreaContent(
    surfaceVisible: Boolean,
    ownerTag: String,
    maxHeight: Float,
    headerContent: @Composable BoxScope.() -> Unit,
    footerContent: @Composable BoxScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    // A cap of 0 or less, as before the first measure, leaves the height unbounded.
    val maxHeightModifier = if (maxHeight > 0f) Modifier.heightIn(max = with(density) { maxHeight.toDp() }) else Modifier
    // When the panel reaches the top of the screen its header keeps clear of the status bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(maxHeightModifier)
            .then(if (surfaceVisible) Modifier.statusBarsPadding() else Modifier)
            .testTag(ownerTag),
    ) {
        // The header sits outside the scroll area, so it stays in place while the body scrolls.
        Box(modifier = Modifier.fillMaxWidth(), content = headerContent)
        // With fill set to false, the body shrinks so the header and footer still fit under the
        // cap, but it does not stretch when its content is short. Content taller than its space
        // scrolls.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
        // Intrinsic height keeps a footer that fills its box (a bar aligned to the bottom) from
        // taking the body's space.
        Box(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), content = footerContent)
    }
}
