package com.talnovik.triptz.ui.map

/**
 * 地图展示场景：解析后的 provider、标记、路线点与可选的聚焦点。
 */
data class RouteMapResolvedScene(
    val provider: RouteMapResolvedProvider,
    val markers: List<RouteMapMarker>,
    val routePoints: List<RouteMapPoint>,
    val focusPoint: RouteMapPoint?,
)
