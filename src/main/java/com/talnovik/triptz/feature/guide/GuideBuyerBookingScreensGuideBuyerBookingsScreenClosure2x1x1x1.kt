/*
 * Wraps a bookings reload as a plain no-argument callback, holding the repository, request guard,
 * coroutine scope and four shared state holders so the call can be passed where only () -> Unit
 * fits.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import kotlinx.coroutines.CoroutineScope

internal class GuideBuyerBookingScreensGuideBuyerBookingsScreenClosure2x1x1x1(
    private val guideRepository: GuideRepository,
    private val requestGuard: AppLoadRequestGuard,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val loadFailure: MutableState<AppLoadFailure?>,
    private val bookings: MutableState<List<GuideBuyerBookingPreview>>,
    private val totalCount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Every captured value is forwarded unchanged, so repeated invocations all act on the same
        // state holders.
        refreshBookings(
            guideRepository = guideRepository,
            requestGuard = requestGuard,
            scope = scope,
            isLoading = isLoading,
            loadFailure = loadFailure,
            bookings = bookings,
            totalCount = totalCount,
        )
    }
}
