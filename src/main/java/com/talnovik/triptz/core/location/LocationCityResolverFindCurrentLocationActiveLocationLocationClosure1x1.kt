/*
 * Wraps one current-location request for a single provider as a suspend function. It asks
 * LocationManagerCompat for a fix, receives it on the main executor, and resumes the coroutine
 * with that location, or with null when starting the request throws.
 */
package com.talnovik.triptz.core.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

@SuppressLint("MissingPermission")
internal class LocationCityResolverFindCurrentLocationActiveLocationLocationClosure1x1(
    private val locationManager: LocationManager,
    private val provider: String,
    private val context: Context,
) : suspend (CoroutineScope) -> Location? {
    /**
     * Suspends until the system answers once. A missing fix and a request that throws both end as
     * null.
     */
    override suspend fun invoke(scope: CoroutineScope): Location? =
        suspendCancellableCoroutine<Location?> { continuation ->
            val cancellationSignal = CancellationSignal()
            // Cancelling the coroutine also cancels the system request through the shared signal.
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
            // `catch` 防止异常传入调用协程作用域；取消后才返回的系统结果被丢弃。
            try {
                LocationManagerCompat.getCurrentLocation(
                    locationManager,
                    provider,
                    cancellationSignal,
                    ContextCompat.getMainExecutor(context),
                ) { location ->
                    if (continuation.isActive) continuation.resume(location)
                }
            } catch (exception: Throwable) {
                if (continuation.isActive) continuation.resume(null)
                Log.w("LocationCityResolver", "provider=$provider 定位请求异常", exception)
            }
        }
}
