/*
 * Packages the repository, request guard, scope and the loading, failure, bookings and count state
 * holders into a () -> Unit that reloads bookings when called.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import kotlinx.coroutines.CoroutineScope

internal class GuideBuyerBookingScreensGuideBuyerBookingsScreenClosure2x1x2x1x2x1(
    private val guideRepository: GuideRepository,
    private val requestGuard: AppLoadRequestGuard,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val loadFailure: MutableState<AppLoadFailure?>,
    private val bookings: MutableState<List<GuideBuyerBookingPreview>>,
    private val totalCount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // All seven captured values are passed through as they are, and this class adds no state
        // or checks of its own.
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
