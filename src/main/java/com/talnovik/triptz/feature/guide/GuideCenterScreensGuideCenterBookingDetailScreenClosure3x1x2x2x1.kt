/*
 * Wraps the accept-booking action as a no-argument callback. It captures the booking state,
 * repository, coroutine scope and the submitting, feedback and error states, and passes them all
 * to acceptBooking.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class GuideCenterScreensGuideCenterBookingDetailScreenClosure3x1x2x2x1(
    private val bookingForDisplay: MutableState<GuideCenterBookingPreview>,
    private val guideRepository: GuideRepository,
    private val scope: CoroutineScope,
    private val isSubmitting: MutableState<Boolean>,
    private val feedbackMessage: MutableState<String?>,
    private val actionError: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // It passes the MutableState holders themselves, not their current values, so
        // acceptBooking can read and update the screen's live state.
        acceptBooking(
            bookingForDisplay,
            guideRepository,
            scope,
            isSubmitting,
            feedbackMessage,
            actionError,
        )
    }
}
