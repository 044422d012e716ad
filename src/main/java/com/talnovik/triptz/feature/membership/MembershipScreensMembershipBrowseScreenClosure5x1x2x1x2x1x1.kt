/*
 * Holds the same fourteen captured values as the browse screen's other refresh wrapper and runs
 * the same refresh function, here as the retry action. Because the captured state holders are
 * shared references, a retry resets or fills the same loading flags, failure, membership, plans
 * and providers the screen reads. Those are whatever the refresh function writes. The preview
 * flag, guard, scope and repositories are fixed when the object is built.
 */
package com.talnovik.triptz.feature.membership

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import kotlinx.coroutines.CoroutineScope

// Reference to the browse screen's refreshMembershipData, used as a retry action.
internal class MembershipScreensMembershipBrowseScreenClosure5x1x2x1x2x1x1(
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
     * A retry needs no arguments of its own; everything it needs was captured when the object was
     * built.
     */
    override fun invoke() {
        // Arguments are passed by name, so their order here need not match the callee's parameter
        // order.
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
