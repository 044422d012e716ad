/*
 * Wraps a route detail refresh as a no-argument lambda object. Each call passes the captured
 * scope, repositories, source, route and states to refreshRouteDetail.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.runtime.MutableState

import com.talnovik.triptz.feature.home.HomeRepository

import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal class RouteDetailScreenRouteDetailScreenClosure9x4x1x1(
    private val scope: CoroutineScope,
    private val isRefreshingState: MutableState<Boolean>,
    private val source: RouteDetailSource,
    private val routeRepository: RouteRepository,
    private val homeRepository: HomeRepository,
    private val route: RoutePreview,
    private val routeForDisplayState: MutableState<RoutePreview>,
    private val feedbackMessageState: MutableState<String>,
) : (() -> Unit) {
    /**
     * route is the value given at construction. isRefreshingState and routeForDisplayState are
     * shared references, so any change refreshRouteDetail makes to them is visible to every other
     * holder.
     */
    override fun invoke()  = refreshRouteDetail(scope, isRefreshingState, source, routeRepository, homeRepository, route, routeForDisplayState, feedbackMessageState)
}
