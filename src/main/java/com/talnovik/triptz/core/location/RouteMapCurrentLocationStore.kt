/*
 * Keeps the latest route-map position in a StateFlow guarded by one lock, with a generation
 * counter that invalidates pending updates. Callers read currentGeneration before starting a
 * location request and pass it back to updateWgs84 or updateIfCurrent. Any clear in between raises
 * the generation, so the late result is refused. Freshness is measured with the injected
 * elapsed-realtime clock, with five minutes as the default limit.
 */
package com.talnovik.triptz.core.location

import android.os.SystemClock
import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateProjector
import com.talnovik.triptz.core.map.RouteCoordinateReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 短生命周期保存路线地图“我的位置”的最近一次结果。
 */
class RouteMapCurrentLocationStore(
    private val elapsedRealtimeMillis: () -> Long = SystemClock::elapsedRealtime,
) {
    private val lock = Any()
    private val mutableSnapshot = MutableStateFlow<RouteMapCurrentLocationSnapshot?>(null)

    val snapshot: StateFlow<RouteMapCurrentLocationSnapshot?> = mutableSnapshot.asStateFlow()

    /**
     * Raised by clear and by a matching clearIfCurrent, and never lowered. An update is accepted
     * only while this still equals the caller's value.
     */
    private var generation: Long = 0L

    internal fun currentGeneration(): Long {
        return synchronized(lock) { generation }
    }

    internal fun freshSnapshot(
        maxAgeMillis: Long = 5 * 60 * 1_000L,
    ): RouteMapCurrentLocationSnapshot? {
        return synchronized(lock) {
            val snapshot = mutableSnapshot.value ?: return@synchronized null
            // Example: a snapshot captured at 1000 and read at 61000 has age 60000. That is inside
            // the default 300000 limit, so the snapshot is returned.
            val ageMillis =
                elapsedRealtimeMillis() - snapshot.capturedAtElapsedRealtimeMillis
            // 年龄为负或超过上限的快照视为无效。
            snapshot.takeIf { maxAgeMillis >= 0 && ageMillis in 0..maxAgeMillis }
        }
    }

    internal fun remainingFreshMillis(
        expectedSnapshot: RouteMapCurrentLocationSnapshot,
        maxAgeMillis: Long = 5 * 60 * 1_000L,
    ): Long {
        synchronized(lock) {
            // Snapshots are compared with data-class equality, so a newer stored position makes
            // the answer zero.
            if (mutableSnapshot.value != expectedSnapshot || maxAgeMillis < 0) {
                return 0L
            }
            val ageMillis =
                elapsedRealtimeMillis() - expectedSnapshot.capturedAtElapsedRealtimeMillis
            if (ageMillis < 0) return 0L
            // With the default limit and an age of 60000, this returns 240000. Past the limit, it
            // stays at zero.
            return (maxAgeMillis - ageMillis).coerceAtLeast(0L)
        }
    }

    fun updateWgs84(
        expectedGeneration: Long,
        longitude: Double,
        latitude: Double,
        accuracyMeters: Float? = null,
    ): Boolean {
        return updateIfCurrent(
            expectedGeneration,
            RouteCoordinate(
                longitude = longitude,
                latitude = latitude,
                reference = RouteCoordinateReference.Wgs84,
            ),
            accuracyMeters,
        )
    }

    fun updateIfCurrent(
        expectedGeneration: Long,
        coordinate: RouteCoordinate,
        accuracyMeters: Float? = null,
    ): Boolean {
        if (coordinate.reference != RouteCoordinateReference.Wgs84) return false
        // The stored coordinate is the projector's display result. A null projection rejects the
        // update, and this work runs outside the lock.
        val projected = RouteCoordinateProjector.projectForRouteMapDisplay(
            coordinate,
            RouteCoordinateReference.Wgs84,
        ) ?: return false

        // NaN, infinite or negative accuracy is stored as null instead of failing the update.
        val safeAccuracy = accuracyMeters?.takeIf { it.isFinite() && it >= 0f }
        return synchronized(lock) {
            if (generation != expectedGeneration) return@synchronized false
            mutableSnapshot.value = RouteMapCurrentLocationSnapshot(
                coordinate = projected,
                // 这个时间只用于判断快照的相对寿命。
                capturedAtElapsedRealtimeMillis = elapsedRealtimeMillis(),
                accuracyMeters = safeAccuracy,
            )
            true
        }
    }

    fun clear() {
        synchronized(lock) {
            generation += 1
            mutableSnapshot.value = null
        }
    }

    internal fun clearIfCurrent(expectedSnapshot: RouteMapCurrentLocationSnapshot) {
        synchronized(lock) {
            // Only the snapshot the caller saw is cleared, so a newer position written in the
            // meantime is kept.
            if (mutableSnapshot.value == expectedSnapshot) {
                generation += 1
                mutableSnapshot.value = null
            }
        }
    }
}
