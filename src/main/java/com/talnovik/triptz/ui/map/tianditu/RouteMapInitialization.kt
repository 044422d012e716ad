/*
 * Pairs the resolved starting viewport with a TiandituInitializePayload.
 */
package com.talnovik.triptz.ui.map.tianditu

data class RouteMapInitialization(
    val viewport: RouteMapInitialViewport,
    val payload: TiandituInitializePayload,
)
