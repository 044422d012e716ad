package com.talnovik.triptz.ui.map

/**
 * 可见地图区的视口内缩，单位 px；与 Compose 解耦。
 */
data class RouteMapViewportInsets(
    val topPx: Int = 0,
    val rightPx: Int = 0,
    val bottomPx: Int = 0,
    val leftPx: Int = 0,
)
