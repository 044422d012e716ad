/*
 * Converts pixel viewport measurements into whole CSS dp by dividing by density, rounding and
 * clamping to 0–4096. A non-finite or non-positive density falls back to 1.
 */
package com.talnovik.triptz.ui.map

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

fun quantizeRouteMapViewportInsets(
    insets: RouteMapViewportInsets,
    density: Float,
): RouteMapViewportInsetsDp {
    val safeDensity = if (density.isFinite() && density > 0f) density else 1f
    return RouteMapViewportInsetsDp(
        top = insets.topPx.toCssDp(safeDensity),
        right = insets.rightPx.toCssDp(safeDensity),
        bottom = insets.bottomPx.toCssDp(safeDensity),
        left = insets.leftPx.toCssDp(safeDensity),
    )
}

private fun Int.toCssDp(density: Float): Int {
    return (this / density).roundToInt().coerceIn(0, 4096)
}

fun quantizeRouteMapViewportHeight(
    heightPx: Int,
    density: Float,
): Int {
    val safeDensity = if (density.isFinite() && density > 0f) density else 1f
    // A negative height becomes 0 before dividing, so 1000 px at density 2.5 gives 400.
    return (heightPx.coerceAtLeast(0) / safeDensity).roundToInt().coerceIn(0, 4096)
}
