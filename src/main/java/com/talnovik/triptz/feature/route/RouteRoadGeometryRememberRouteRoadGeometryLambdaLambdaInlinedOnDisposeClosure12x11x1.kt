package com.talnovik.triptz.feature.route

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect cleanup that bumps the request gate so any request begun earlier no longer counts as
 * current.
 */
internal class RouteRoadGeometryRememberRouteRoadGeometryLambdaLambdaInlinedOnDisposeClosure12x11x1(
    private val requestGate: RouteRoadGeometryRequestGate,
) : DisposableEffectResult {
    // Starting a new request invalidates any request still in flight.
    override fun dispose() {
        requestGate.begin()
    }
}
