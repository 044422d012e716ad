/*
 * Wraps the browse screen's membership refresh as a no-argument function object that callers can
 * store and run as a plain () -> Unit. The constructor captures fourteen values: the preview flag,
 * the request guard, the coroutine scope, both repositories and the Compose state holders for
 * loading flags, failure, membership, plans and providers. Invoking it passes all of them to
 * membershipBrowseScreenRefreshMembershipData unchanged.
 */
package com.talnovik.triptz.feature.membership

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import kotlinx.coroutines.CoroutineScope

// Reference to the browse screen's refreshMembershipData.
internal class MembershipScreensMembershipBrowseScreenClosure5x1x1x1(
    private val isPreviewMode: Boolean,
    private val requestGuard: AppLoadRequestGuard,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val hasCompletedInitialLoad: MutableState<Boolean>,
    private val membershipSummaryLoaded: MutableState<Boolean>,
    private val plansLoaded: MutableState<Boolean>,
    private val providersLoaded: MutableState<Boolean>,
    private val loadFailure: MutableState<AppLoadFailure?>,
    private val membershipRepository: MembershipRepository,
    private val paymentRepository: PaylinkRepository,
    private val currentMembership: MutableState<UserMembershipSummary?>,
    private val plans: MutableState<List<MembershipPlanListItem>>,
    private val providers: MutableState<List<OpenPaylinkProviderOption>>,
) : () -> Unit {
    /**
     * Each call forwards the same captured objects, so repeated calls act on one shared set of
     * state holders.
     */
    override fun invoke() {
        // isPreviewMode is a plain Boolean fixed at construction, so a changed preview flag needs
        // a new instance. The MutableState holders are passed as references, so any writes the
        // callee makes land in the state the screen reads.
        membershipBrowseScreenRefreshMembershipData(
            isPreviewMode = isPreviewMode,
            requestGuard = requestGuard,
            scope = scope,
            isLoading = isLoading,
            hasCompletedInitialLoad = hasCompletedInitialLoad,
            membershipSummaryLoaded = membershipSummaryLoaded,
            plansLoaded = plansLoaded,
            providersLoaded = providersLoaded,
            loadFailure = loadFailure,
            membershipRepository = membershipRepository,
            paymentRepository = paymentRepository,
            currentMembership = currentMembership,
            plans = plans,
            providers = providers,
        )
    }
}
