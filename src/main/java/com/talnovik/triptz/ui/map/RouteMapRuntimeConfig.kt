/*
 * Supplies composition-local defaults for the route map: an all-default runtime config, and no
 * Tianditu web or place service until a provider supplies one.
 */
package com.talnovik.triptz.ui.map

import androidx.compose.runtime.staticCompositionLocalOf
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig

val LocalRouteMapRuntimeConfig = staticCompositionLocalOf<RouteMapRuntimeConfig> {
    RouteMapRuntimeConfig()
}

/**
 * Null means no web service is provided to the map subtree.
 */
val LocalTiandituWebService = staticCompositionLocalOf<TiandituWebService?> {
    null
}

/** POI 搜索能力；为 null 表示当前没有可用的装配。 */
val LocalRouteMapPlaceService = staticCompositionLocalOf<RouteMapPlaceService?> {
    null
}
