/*
 * Renders the guide booking screen as one full-size stacked layout: a pull-to-refresh area holding
 * the booking details, a bottom dock, and two optional overlays for time selection and payment. It
 * holds no state of its own. Every changing value lives in MutableState holders passed in by the
 * caller, and this code reads and writes them. Reading showTimeSheetState and
 * showPaymentSheetState during composition means flipping either flag recomposes the screen and
 * shows or hides that overlay. The payment sheet's create-order action is built by a separate
 * closure that receives the repositories, coroutine scope and state holders it needs.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.copy.MobileUxCopy
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class GuidePublicScreensGuideBookingComposerScreenClosure6(
    private val isQuoteSyncing: Boolean,
    private val guide: GuidePreview,
    private val bookingWindowState: MutableState<GuideBookingWindow?>,
    private val hasDisplayAmount: Boolean,
    private val displayTotalAmount: Double,
    private val canSubmitBooking: Boolean,
    private val selectedProviderIdState: MutableState<String?>,
    private val usePreviewAmounts: Boolean,
    private val selectedProvider: OpenPaylinkProviderOption?,
    private val guideRepository: GuideRepository,
    private val displayBaseAmount: Double,
    private val displayPackageAmount: Double,
    private val onCheckoutCreated: (OrderPaymentSessionPreview) -> Unit,
    private val sessionAccess: AuthenticatedSessionAccess,
    private val scope: CoroutineScope,
    private val packageSelections: List<GuideBookingPackageSelectionRequest>,
    private val bookingClientRequestNo: String,
    private val paymentRepository: PaylinkRepository,
    private val providersState: MutableState<List<OpenPaylinkProviderOption>?>,
    private val quoteRefreshNonceState: MutableState<Int>,
    private val onBack: () -> Unit,
    private val errorMessageState: MutableState<String?>,
    private val quoteForDisplay: GuideBookingQuote?,
    private val checkoutState: MutableState<GuideBookingCheckout?>,
    private val showTimeSheetState: MutableState<Boolean>,
    private val packageQuantitiesState: MutableState<Map<String, Double>>,
    private val isLoggedIn: Boolean,
    private val onLoginRequired: (AuthRecoveryAction) -> Unit,
    private val quoteSummaryRows: List<GuideQuoteSummaryRow>,
    private val onOpenConversation: () -> Unit,
    private val isSubmittingState: MutableState<Boolean>,
    private val showPaymentSheetState: MutableState<Boolean>,
    private val submitJobState: MutableState<Job?>,
    private val quoteState: MutableState<GuideBookingQuote?>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
      // Box draws later children above earlier ones, so the dock covers the scrolling content and
      // an open sheet covers both.
      Box(modifier = Modifier.fillMaxSize()) {
        // The refresh spinner follows isQuoteSyncing. The refresh lambda fetches nothing itself;
        // it only increments the nonce, for example from 3 to 4, so any code reading
        // quoteRefreshNonceState sees a new value.
        TriptzPullToRefreshContainer(
          isQuoteSyncing,
          { quoteRefreshNonceState.value = quoteRefreshNonceState.value + 1 },
          Modifier.fillMaxSize(),
          strings = TriptzPullToRefreshStrings(refreshing = "正在同步预约报价"),
          testTag = "guide-booking-quote-refresh",
        ) {
          // The content closure is built and then invoked with the container's receiver scope. It
          // gets the state holders themselves, not snapshots of their values, so it can change
          // errors, the window, the checkout and the quantities.
          GuidePublicScreensGuideBookingComposerScreenClosure6x1x2(
            guide,
            onBack,
            hasDisplayAmount,
            displayTotalAmount,
            errorMessageState,
            bookingWindowState,
            quoteForDisplay,
            checkoutState,
            showTimeSheetState,
            usePreviewAmounts,
            packageQuantitiesState,
            isLoggedIn,
            onLoginRequired,
            quoteSummaryRows,
          )(this)
        }
        // The dock is pinned to the bottom edge. It receives showPaymentSheetState, while this
        // file itself only ever sets that flag to false.
        GuideBottomDock(
          Modifier.align(Alignment.BottomCenter),
        ) {
          GuidePublicScreensGuideBookingComposerScreenClosure6x1x3(
            isLoggedIn,
            onOpenConversation,
            isQuoteSyncing,
            quoteForDisplay,
            usePreviewAmounts,
            bookingWindowState,
            onLoginRequired,
            guide,
            canSubmitBooking,
            isSubmittingState,
            checkoutState,
            showPaymentSheetState,
          )(this)
        }
        // Confirming a window only stores it; the overlay closes through onBack clearing the flag.
        // Because initialWindow reads the current value, reopening starts from the last confirmed
        // window.
        if (showTimeSheetState.value) {
          GuideTimeSelectionOverlay(
            guide = guide,
            initialWindow = bookingWindowState.value,
            onConfirm = { window -> bookingWindowState.value = window },
            onBack = { showTimeSheetState.value = false },
            modifier = Modifier.align(Alignment.BottomCenter),
          )
        }
        // The remember call sits inside this if, so closing the sheet drops the cached handler and
        // the next opening builds a fresh one.
        if (showPaymentSheetState.value) {
          // The submit handler is rebuilt only when one of its inputs changes.
          val onCreateOrder = remember(
            bookingWindowState,
            usePreviewAmounts,
            selectedProvider,
            guideRepository,
            guide,
            displayBaseAmount,
            displayPackageAmount,
            displayTotalAmount,
            onCheckoutCreated,
            sessionAccess,
            scope,
            packageSelections,
            bookingClientRequestNo,
            paymentRepository,
            providersState,
          ) {
            // The handler gets the submit job, error, quote, checkout and submitting holders as
            // MutableState references, so it can read and update them whenever it runs after this
            // composition.
            GuidePublicScreensGuideBookingComposerScreenClosure6x1x9x1(
              usePreviewAmounts,
              selectedProvider,
              guideRepository,
              guide,
              displayBaseAmount,
              displayPackageAmount,
              displayTotalAmount,
              onCheckoutCreated,
              sessionAccess,
              scope,
              submitJobState,
              bookingWindowState,
              errorMessageState,
              quoteState,
              checkoutState,
              isSubmittingState,
              packageSelections,
              bookingClientRequestNo,
              paymentRepository,
              providersState,
            )
          }
          // The total shows "--" whenever hasDisplayAmount is false, even if displayTotalAmount is
          // 0.0. A missing booking window shows the unavailable-slot copy. Picking a provider only
          // stores its id, and dismissing hides the sheet without touching any submission state.
          GuideBookingPaymentSheet(
            providers = providersState.value,
            selectedProviderId = selectedProviderIdState.value,
            totalText = if (hasDisplayAmount) displayTotalAmount.toGuideMoneyText() else "--",
            timeText = bookingWindowState.value?.let { window -> window.formatGuideBookingWindowRange() } ?: MobileUxCopy.guideUnavailableSlot(),
            isSubmitting = isSubmittingState.value,
            errorMessage = errorMessageState.value,
            canCreateOrder = canSubmitBooking,
            onSelectProvider = { selectedProviderIdState.value = it },
            onDismiss = { showPaymentSheetState.value = false },
            onCreateOrder = onCreateOrder,
          )
        }
      }
    }
}
