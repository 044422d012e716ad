/*
 * Draws the booking dock's two equal-width buttons inside a RowScope: a secondary consult button
 * and a primary submit button. The submit label is picked by a first-match priority over window,
 * login, submission, checkout and quote state. The click handler either requests login with a
 * recovery action built from this guide and window, or sets showPaymentSheet. It never creates an
 * order itself.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.ui.copy.MobileUxCopy

// Bottom dock with the consult and submit buttons of the booking composer.
internal class GuidePublicScreensGuideBookingComposerScreenClosure6x1x3(
    private val isLoggedIn: Boolean,
    private val onOpenConversation: () -> Unit,
    private val isQuoteSyncing: Boolean,
    private val quoteForDisplay: GuideBookingQuote?,
    private val usePreviewAmounts: Boolean,
    private val bookingWindow: MutableState<GuideBookingWindow?>,
    private val onLoginRequired: (AuthRecoveryAction) -> Unit,
    private val guide: GuidePreview,
    private val canSubmitBooking: Boolean,
    private val isSubmitting: MutableState<Boolean>,
    private val checkout: MutableState<GuideBookingCheckout?>,
    private val showPaymentSheet: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(dockScope: RowScope) {
        GuideSecondaryButton(
            text = if (isLoggedIn) "去沟通" else "登录后沟通",
            testTag = if (isLoggedIn) "guide-booking-compose-consult" else "guide-booking-compose-consult-login",
            onClick = onOpenConversation,
            modifier = with(dockScope) { Modifier.weight(1f) }
        )
        // The first matching branch wins. With no booking window, the unavailable-slot copy shows
        // even while submitting. A logged-out user with a window and an existing checkout sees
        // "登录后预约", not the checkout label.
        val label = when {
            bookingWindow.value == null -> MobileUxCopy.guideUnavailableSlot()
            !isLoggedIn -> "登录后预约"
            isSubmitting.value -> "下单中"
            checkout.value != null -> "已创建支付单"
            // A missing quote still yields "确认并下单" when usePreviewAmounts is true. While syncing,
            // the label is always "等待报价".
            isQuoteSyncing || (quoteForDisplay == null && !usePreviewAmounts) -> "等待报价"
            else -> "确认并下单"
        }
        val submitTag = if (isLoggedIn) "guide-booking-compose-submit" else "guide-booking-compose-login"
        // The keys include the bookingWindow holder itself, not its value, so the lambda survives
        // window changes and reads bookingWindow.value at click time. canSubmitBooking is a key,
        // so the captured flag stays current.
        val onClick: () -> Unit = remember(bookingWindow, isLoggedIn, onLoginRequired, guide, canSubmitBooking) {
            {
                // The window is re-checked at click time, so a click after the window is cleared
                // does nothing.
                if (bookingWindow.value != null) {
                    if (!isLoggedIn) {
                        onLoginRequired(bookingRecoveryAction(guide, bookingWindow))
                    } else if (canSubmitBooking) {
                        // A logged-in user with canSubmitBooking false gets no action, which
                        // matches the button being disabled.
                        showPaymentSheet.value = true
                    }
                }
            }
        }
        // A logged-out user with a window gets an enabled button even when canSubmitBooking is
        // false, so they can reach login. For example, window set, logged out and canSubmit false
        // gives true && (true || false), which is true.
        val enabled = bookingWindow.value != null && (!isLoggedIn || canSubmitBooking)
        GuidePrimaryButton(
            text = label,
            testTag = submitTag,
            onClick = onClick,
            modifier = with(dockScope) { Modifier.weight(1f) },
            enabled = enabled
        )
    }
}
