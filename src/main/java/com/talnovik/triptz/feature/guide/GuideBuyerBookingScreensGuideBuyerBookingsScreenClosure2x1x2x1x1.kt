/*
 * Composes the bookings list content for the Content page state: an optional inline error with a
 * retry action, then one row per booking separated by thin dividers. Retry reuses the repository,
 * guard, scope and state holders held by this object, and row taps go to onOpenBooking.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision
import kotlinx.coroutines.CoroutineScope

internal class GuideBuyerBookingScreensGuideBuyerBookingsScreenClosure2x1x2x1x1(
    private val decision: TriptzPageStateDecision,
    private val bookingsForDisplay: List<GuideBuyerBookingPreview>,
    private val guideRepository: GuideRepository,
    private val requestGuard: AppLoadRequestGuard,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val loadFailure: MutableState<AppLoadFailure?>,
    private val bookings: MutableState<List<GuideBuyerBookingPreview>>,
    private val totalCount: MutableState<Int>,
    private val onOpenBooking: (GuideBuyerBookingPreview) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Precondition: decision must be TriptzPageStateDecision.Content, because any other variant
     * makes the cast throw ClassCastException. A null nonBlockingFailure shows no error, and the
     * rows still render.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        (decision as TriptzPageStateDecision.Content).nonBlockingFailure?.let { failure ->
            GuideBookingInlineError(
                message = failure.toSafeUserMessage(),
                onRetry = {
                    refreshBookings(
                        guideRepository = guideRepository,
                        requestGuard = requestGuard,
                        scope = scope,
                        isLoading = isLoading,
                        loadFailure = loadFailure,
                        bookings = bookings,
                        totalCount = totalCount,
                    )
                },
            )
        }
        bookingsForDisplay.forEachIndexed { index, booking ->
            GuideBuyerBookingListRow(
                booking = booking,
                onOpenBooking = onOpenBooking,
            )
            // Dividers go only between rows. With three bookings, indices 0 and 1 get a divider
            // and index 2 does not, and an empty list draws nothing.
            if (index != bookingsForDisplay.lastIndex) {
                GuideThinDivider()
            }
        }
    }
}
