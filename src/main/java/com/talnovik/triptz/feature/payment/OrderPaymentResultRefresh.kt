/*
 * Holds the status-sync step shared by the recovery screen, plus a small tinted inline message.
 * refreshResult checks the in-flight flag, then the repository, then the signed-in owner, in that
 * order. It then launches a coroutine in the caller's scope that calls syncOrder with the
 * session's payment order number. The caller's states are the only channel back: isRefreshing and
 * errorMessage are written from inside the coroutine, and a success goes to onComplete only after
 * the owner is checked again.
 */
package com.talnovik.triptz.feature.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.feature.order.OrderPaymentResultPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.ui.copy.MobileUxCopy
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs at most one order sync at a time and reports the outcome through the passed states and
 * onComplete.
 */
internal fun refreshResult(
    repository: PaylinkRepository?,
    sessionAccess: AuthenticatedSessionAccess,
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    session: OrderPaymentSessionPreview,
    onComplete: (OrderPaymentResultPreview) -> Unit,
) {
    // A refresh already in flight makes further calls no-ops.
    if (isRefreshing.value) return
    // Without a repository the call stops with a copy-provided error and never sets isRefreshing,
    // so the caller can retry at once.
    if (repository == null) {
        errorMessage.value = MobileUxCopy.paymentRecoveryError()
        return
    }
    // The owner is captured before launching so that the post-sync check compares against the
    // session that started the request.
    val expectedOwner = sessionAccess.owner
    // A missing owner is treated the same as a stale one: both set the same message, and no
    // coroutine is launched.
    if (expectedOwner == null || !sessionAccess.isCurrent(expectedOwner)) {
        errorMessage.value = "\u5f53\u524d\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u8ba2\u5355\u4e2d\u5fc3\u91cd\u65b0\u6253\u5f00\u652f\u4ed8\u8ba2\u5355"
        return
    }
    scope.launch {
        isRefreshing.value = true
        // Clears any earlier error so a stale message does not stay visible during the new
        // attempt.
        errorMessage.value = null
        // runCatching turns any exception from syncOrder into the failure branch, so the flag
        // reset at the end is still reached. When classify returns null, the error state stays
        // null and the recovery card falls back to its default hint.
        runCatching { repository.syncOrder(session.paymentOrderNo) }
            .onSuccess { detail ->
                // The signed-in session may have changed while the order was syncing.
                if (!sessionAccess.isCurrent(expectedOwner)) {
                    // This is the same message as the pre-launch check, and onComplete is skipped,
                    // so the synced detail is discarded.
                    errorMessage.value = "\u5f53\u524d\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u8ba2\u5355\u4e2d\u5fc3\u91cd\u65b0\u6253\u5f00\u652f\u4ed8\u8ba2\u5355"
                    return@onSuccess
                }
                // Reached only when the owner is still current, so a result is never delivered to
                // a different signed-in session.
                onComplete(detail.toOrderPaymentResultPreview(session))
            }
            .onFailure { error ->
                errorMessage.value = AppLoadFailureClassifier.classify(error)?.toSafeUserMessage()
            }
        // Runs after both success and failure, so the next refresh is not blocked.
        isRefreshing.value = false
    }
}

/**
 * Renders a message as a full-width, rounded, brand-tinted text block. The caller's modifier comes
 * first in the chain, so any size or spacing it adds wraps the whole block, and testTag lets tests
 * find each instance.
 */
@Composable
internal fun OrderPaymentInlineState(
    message: String,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the tint gets rounded corners, and padding comes after it so
    // the tint covers the padded area.
    Text(
        text = message,
        style = MaterialTheme.typography.bodySmall,
        fontWeight = FontWeight.SemiBold,
        color = TriptzColors.brandGreenDark,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(TriptzColors.brandGreenTint)
            .padding(horizontal = 14.dp, vertical = 11.dp)
            .testTag(testTag),
    )
}
