/*
 * Loading and Ready are singletons, and only Failure carries data, a message string.
 */
package com.talnovik.triptz.ui.map.tianditu

/** 天地图组件生命周期状态。 */
sealed interface TiandituRouteMapUiState {
    data object Loading : TiandituRouteMapUiState
    data object Ready : TiandituRouteMapUiState
    data class Failure(val message: String) : TiandituRouteMapUiState
}
