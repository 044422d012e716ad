/*
 * Wraps the like toggle as a no-argument lambda object. Each call forwards the captured
 * repository, scope, job state and display states to toggleLike.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Suppress("FunctionName")
internal class RouteDetailScreenRouteDetailScreenClosure9x2x1x1(
    private val canUsePublicInteractions: Boolean,
    private val routeRepository: RouteRepository,
    private val scope: CoroutineScope,
    private val feedbackMessageState: MutableState<String>,
    private val routeForDisplayState: MutableState<RoutePreview>,
    private val likeCoroutineJobState: MutableState<Job?>,
) : (() -> Unit) {
    /**
     * canUsePublicInteractions is copied at construction. The MutableState arguments are shared
     * references, so toggleLike sees their current values.
     */
    override fun invoke()  = toggleLike(canUsePublicInteractions, routeRepository, scope, feedbackMessageState, routeForDisplayState, likeCoroutineJobState)
}
