package com.talnovik.triptz.ui.map

/**
 * 离散 CSS dp 单位的视口内缩，
 * 由 [quantizeRouteMapViewportInsets] 从连续的 [RouteMapViewportInsets]（px）折算得到。
 */
data class RouteMapViewportInsetsDp(
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
    val left: Int = 0,
)
