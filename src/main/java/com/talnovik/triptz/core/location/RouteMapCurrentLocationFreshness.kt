/*
 * Decides whether a device location is recent enough to center the route map, and resolves and
 * records the current location. The resolver path checks permission, reads the store's generation
 * before awaiting the location, and keeps only WGS84 points that the display projector accepts. It
 * returns or stores a point only while that generation is unchanged, and freshness compares
 * elapsed-realtime timestamps in nanoseconds.
 */
package com.talnovik.triptz.core.location

import android.os.SystemClock
import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateProjector
import com.talnovik.triptz.core.map.RouteCoordinateReference

/**
 * Five minutes: 300,000 ms, which becomes 300,000,000,000 ns in the check below.
 */
const val RouteMapCurrentLocationMaxAgeMillis = 5 * 60 * 1000L

/**
 * Rejects a non-positive timestamp, a timestamp later than now, and a negative limit; capping the
 * milliseconds before multiplying keeps the nanosecond limit from overflowing. A location taken 10
 * s ago passes the default limit.
 */
fun isRouteMapLocationFresh(
    locationElapsedRealtimeNanos: Long,
    nowElapsedRealtimeNanos: Long = SystemClock.elapsedRealtimeNanos(),
    maxAgeMillis: Long = RouteMapCurrentLocationMaxAgeMillis,
): Boolean =
    locationElapsedRealtimeNanos > 0 &&
        nowElapsedRealtimeNanos >= locationElapsedRealtimeNanos &&
        maxAgeMillis >= 0 &&
        nowElapsedRealtimeNanos - locationElapsedRealtimeNanos <=
        maxAgeMillis.coerceAtMost(Long.MAX_VALUE / 1_000_000L) *
        1_000_000L

/**
 * A result from an active request centers the map whatever its age; otherwise the timestamp must
 * be fresh.
 */
fun routeMapSystemLocationCanCenterMap(
    isActiveRequestResult: Boolean,
    locationElapsedRealtimeNanos: Long,
    nowElapsedRealtimeNanos: Long = SystemClock.elapsedRealtimeNanos(),
): Boolean =
    isActiveRequestResult ||
        isRouteMapLocationFresh(
            locationElapsedRealtimeNanos = locationElapsedRealtimeNanos,
            nowElapsedRealtimeNanos = nowElapsedRealtimeNanos,
        )

suspend fun resolveAndCaptureRouteMapCurrentLocation(
    hasPermission: Boolean,
    store: RouteMapCurrentLocationStore?,
    isStillAllowed: () -> Boolean = { hasPermission },
    shouldCapture: () -> Boolean = { true },
    resolveLocation: suspend () -> RouteCoordinate?,
): RouteCoordinate? {
    if (!hasPermission) return null

    // Read before the suspend call so that a generation change during resolution can be detected
    // below.
    val requestGeneration = store?.currentGeneration()
    val projectedLocation =
        resolveLocation()
            ?.takeIf { isStillAllowed() }
            ?.takeIf { it.isWgs84() }
            ?.let { coordinate ->
                RouteCoordinateProjector.projectForRouteMapDisplay(
                    coordinate = coordinate,
                    targetReference = RouteCoordinateReference.Wgs84,
                )
            }
            ?: return null

    if (store == null) return projectedLocation
    if (requestGeneration == null) return null
    // If the store's generation moved while resolving, the location is discarded rather than
    // returned.
    if (store.currentGeneration() != requestGeneration) return null
    if (!shouldCapture()) return projectedLocation
    // Returned only if the store accepted it for this generation.
    return projectedLocation.takeIf { store.updateIfCurrent(requestGeneration, it) }
}

private fun RouteCoordinate.isWgs84(): Boolean =
    when (reference) {
        RouteCoordinateReference.Wgs84 -> true
        RouteCoordinateReference.Tianditu,
        RouteCoordinateReference.Gcj02,
        RouteCoordinateReference.Unknown,
        -> false
    }
