/*
 * Packs the arguments for submitPurchaseFromSheet into a callback with no parameters, so a payment
 * sheet can start a purchase for one fixed plan and provider. All values are captured when the
 * object is built. The MutableState fields are shared with the screen, so changes made during
 * submission to isSubmitting, showPaymentSheet and errorMessage show up in the UI.
 */
package com.talnovik.triptz.feature.membership

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess

import kotlinx.coroutines.CoroutineScope

/**
 * selectedPlan and selectedProvider are non-null, so an instance can exist only after both have
 * been chosen.
 */
internal class MembershipScreensMembershipBrowseScreenClosure5x1x6x1(
    private val authority: MembershipBrowseAuthority,
    private val selectedPlan: MembershipPlanListItem,
    private val selectedProvider: OpenPaylinkProviderOption,
    private val membershipRepository: MembershipRepository,
    private val isPreviewMode: Boolean,
    private val onCheckoutCreated: (OrderPaymentSessionPreview, String?) -> Unit,
    private val sessionAccess: AuthenticatedSessionAccess,
    private val scope: CoroutineScope,
    private val isSubmitting: MutableState<Boolean>,
    private val showPaymentSheet: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val context: Context,
    private val onPaymentStarted: (OrderPaymentSessionPreview) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Every call forwards the same captured values. Named arguments tie each field to its
        // parameter, so reordering the constructor does not change the call.
        submitPurchaseFromSheet(
            authority = authority,
            selectedPlan = selectedPlan,
            selectedProvider = selectedProvider,
            membershipRepository = membershipRepository,
            isPreviewMode = isPreviewMode,
            onCheckoutCreated = onCheckoutCreated,
            sessionAccess = sessionAccess,
            scope = scope,
            isSubmitting = isSubmitting,
            showPaymentSheet = showPaymentSheet,
            errorMessage = errorMessage,
            context = context,
            onPaymentStarted = onPaymentStarted,
        )
    }
}
