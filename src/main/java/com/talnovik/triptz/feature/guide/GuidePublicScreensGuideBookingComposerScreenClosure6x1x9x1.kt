/*
 * Packages one booking submission as a no-argument function, so it can be passed on as a plain
 * callback. The amounts, flags, selected provider, package selections and request number are fixed
 * when the instance is built. The MutableState holders let submitBooking read and update the
 * screen's window, quote, checkout, submitting flag, error, provider list and job at the moment it
 * runs. Every invocation of one instance passes the same bookingClientRequestNo.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.runtime.MutableState

import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Submits the booking with the values captured from the composer screen.
internal class GuidePublicScreensGuideBookingComposerScreenClosure6x1x9x1(
    private val usePreviewAmounts: Boolean,
    private val selectedProvider: OpenPaylinkProviderOption?,
    private val guideRepository: GuideRepository,
    private val guide: GuidePreview,
    private val displayBaseAmount: Double,
    private val displayPackageAmount: Double,
    private val displayTotalAmount: Double,
    private val onCheckoutCreated: (OrderPaymentSessionPreview) -> Unit,
    private val sessionAccess: AuthenticatedSessionAccess,
    private val scope: CoroutineScope,
    private val submitJob: MutableState<Job?>,
    private val bookingWindow: MutableState<GuideBookingWindow?>,
    private val errorMessage: MutableState<String?>,
    private val quote: MutableState<GuideBookingQuote?>,
    private val checkout: MutableState<GuideBookingCheckout?>,
    private val isSubmitting: MutableState<Boolean>,
    private val packageSelections: List<GuideBookingPackageSelectionRequest>,
    private val bookingClientRequestNo: String,
    private val paymentRepository: PaylinkRepository,
    private val providers: MutableState<List<OpenPaylinkProviderOption>?>,
) : Function0<Unit> {
    /**
     * Forwards all twenty captured values positionally to submitBooking. The three Double amounts
     * (base, package, total) are adjacent and share a type, so reordering them would still
     * compile.
     */
    override fun invoke() {
        submitBooking(usePreviewAmounts, selectedProvider, guideRepository, guide, displayBaseAmount, displayPackageAmount, displayTotalAmount, onCheckoutCreated, sessionAccess, scope, submitJob, bookingWindow, errorMessage, quote, checkout, isSubmitting, packageSelections, bookingClientRequestNo, paymentRepository, providers)
    }
}
