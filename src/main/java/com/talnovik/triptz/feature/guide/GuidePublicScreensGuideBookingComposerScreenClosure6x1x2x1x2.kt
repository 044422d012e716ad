/*
 * Renders the guide booking composer's page body inside a column. The body has an optional error
 * line, a time card, a packages card, a quote card and, once a checkout exists, a payment summary
 * card. The MutableState holders are handed to the nested time and package closures as holders
 * rather than values. Because this class reads their `.value` during composition, a write from
 * either closure recomposes this body. A non-null checkout is what makes the payment card appear.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.ui.theme.TriptzColors

/** Booking composer page body: error line, time, packages, quote and payment summary cards. */
internal class GuidePublicScreensGuideBookingComposerScreenClosure6x1x2x1x2(
    private val errorMessageDelegate: MutableState<String?>,
    private val bookingWindowDelegate: MutableState<GuideBookingWindow?>,
    private val quoteForDisplay: GuideBookingQuote?,
    private val checkoutDelegate: MutableState<GuideBookingCheckout?>,
    private val showTimeSheetDelegate: MutableState<Boolean>,
    private val guide: GuidePreview,
    private val usePreviewAmounts: Boolean,
    private val packageQuantitiesDelegate: MutableState<Map<String, Double>>,
    private val isLoggedIn: Boolean,
    private val onLoginRequired: (AuthRecoveryAction) -> Unit,
    private val quoteSummaryRows: List<GuideQuoteSummaryRow>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The error line shows only when the message is non-null and not blank, so an empty or
        // whitespace message hides it.
        if (!errorMessageDelegate.value.isNullOrBlank()) {
            Text(
                text = errorMessageDelegate.value ?: "预约报价加载失败",
                color = TriptzColors.like,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        GuideSurfaceCard(
            modifier = Modifier.testTag("guide-booking-compose-time"),
        ) {
            // A fresh closure is built on every composition and invoked with the card's own scope,
            // `this`, so its content lays out inside the card.
            GuidePublicScreensGuideBookingComposerScreenClosure6x1x2x1x2x1(
                bookingWindowDelegate,
                quoteForDisplay,
                checkoutDelegate,
                showTimeSheetDelegate,
            )(this)
        }

        GuideSurfaceCard(
            modifier = Modifier.testTag("guide-booking-compose-packages"),
        ) {
            // The packages closure shares `checkoutDelegate` with the time closure, so both see
            // the same checkout.
            GuidePublicScreensGuideBookingComposerScreenClosure6x1x2x1x2x2(
                guide,
                usePreviewAmounts,
                packageQuantitiesDelegate,
                checkoutDelegate,
            )(this)
        }

        GuideSurfaceCard(
            modifier = Modifier.testTag("guide-booking-compose-quote"),
        ) {
            GuideSectionTitleRow("报价摘要", "确认后选择支付方式", null)
            // Logged-out users get a login prompt and button instead of the quote rows.
            if (!isLoggedIn) {
                Text(
                    text = "登录后可查看实时价格，并在确认后立即下单。",
                    color = TriptzColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The remembered lambda is keyed on the state holder, not its value, and builds
                // the recovery action only on click, so it passes the booking window current at
                // that moment.
                val onLoginQuote = remember(onLoginRequired, guide, bookingWindowDelegate) {
                    { onLoginRequired(bookingRecoveryAction(guide, bookingWindowDelegate)) }
                }
                GuideSecondaryButton(
                    text = "登录后报价",
                    onClick = onLoginQuote,
                    testTag = "guide-booking-compose-login-quote",
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Rows render in list order; an empty list leaves only the title.
                quoteSummaryRows.forEach { row -> GuideQuoteSummaryInfoRow(row) }
            }
        }

        checkoutDelegate.value?.let { payment ->
            GuideSurfaceCard(
                modifier = Modifier.testTag("guide-booking-payment-summary"),
            ) {
                GuideSectionTitleRow("支付单", payment.paymentAction.kind, null)
                GuideInfoRow("预约单", payment.booking.bookingNo)
                GuideInfoRow("支付单号", payment.paylinkOrderNo)
                // Keeps at most the first 16 characters and turns every 'T' into a space, so
                // "yyyy-MM-ddTHH:mm:ss" shows as "yyyy-MM-dd HH:mm".
                GuideInfoRow("过期时间", payment.expireAtUtc.take(16).replace('T', ' '))
            }
        }
    }
}
