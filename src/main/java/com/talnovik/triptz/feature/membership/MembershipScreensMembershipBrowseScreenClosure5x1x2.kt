/*
 * Lays out the membership browse page as one vertically scrolling column. The column holds a page
 * header and then a surface whose body is delegated to the
 * MembershipScreensMembershipBrowseScreenClosure5x1x2x1x2 object. The header's back action is
 * onBack, and its trailing slot is drawn by a second closure object built from authority and
 * currentMembership. The class keeps no state of its own. Every MutableState belongs to the caller
 * and is passed straight through, so the loading flags, plans, providers, selection, error message
 * and customer-service dialog flag stay shared with the rest of the screen.
 */
package com.talnovik.triptz.feature.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.feature.guide.GuidePageHeader
import com.talnovik.triptz.feature.guide.GuidePageSurface
import com.talnovik.triptz.feature.guide.guideBottomDockContentPadding
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.feature.paylink.PaylinkRepository

import kotlinx.coroutines.CoroutineScope

// Scrollable page content shown inside the pull-to-refresh container.
internal class MembershipScreensMembershipBrowseScreenClosure5x1x2(
    private val onBack: () -> Unit,
    private val authority: MembershipBrowseAuthority,
    private val currentMembership: MutableState<UserMembershipSummary?>,
    private val hasRemoteContent: Boolean,
    private val isPreviewMode: Boolean,
    private val isLoading: MutableState<Boolean>,
    private val hasCompletedInitialLoad: MutableState<Boolean>,
    private val membershipSummaryLoaded: MutableState<Boolean>,
    private val plansLoaded: MutableState<Boolean>,
    private val providersLoaded: MutableState<Boolean>,
    private val loadFailure: MutableState<AppLoadFailure?>,
    private val requestGuard: AppLoadRequestGuard,
    private val scope: CoroutineScope,
    private val membershipRepository: MembershipRepository,
    private val plans: MutableState<List<MembershipPlanListItem>>,
    private val paymentRepository: PaylinkRepository,
    private val providers: MutableState<List<OpenPaylinkProviderOption>>,
    private val selectedPlan: MembershipPlanListItem?,
    private val errorMessage: MutableState<String?>,
    private val selectedPlanId: MutableState<String?>,
    private val showCustomerServiceDialog: MutableState<Boolean>,
) : @Composable (BoxScope) -> Unit {
    /**
     * This is the composable body, run with the BoxScope of the container that hosts it.
     */
    @Composable
    override fun invoke(pullToRefreshScope: BoxScope) {
        // Modifiers apply in order. Because padding comes after verticalScroll, the bottom padding
        // from guideBottomDockContentPadding() sits inside the scrolled content and scrolls with
        // it. The scroll state is remembered, so the position survives recomposition.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = guideBottomDockContentPadding()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The trailing slot creates a fresh closure object and calls it at once. It therefore
            // reads currentMembership each time that slot recomposes.
            GuidePageHeader(
                title = "会员中心",
                subtitle = null,
                headerTag = "membership-browse-header",
                onBack = onBack,
                trailing = { MembershipScreensMembershipBrowseScreenClosure5x1x2x1x1(authority, currentMembership)() },
            )

            // 12.dp is passed as the surface's first argument.
            GuidePageSurface(12.dp) {
                // These arguments are positional, so their order must match the constructor of
                // MembershipScreensMembershipBrowseScreenClosure5x1x2x1x2 exactly. Five of them
                // are MutableState<Boolean>, so swapping two of those would still compile. The
                // object is then invoked with this, the innermost receiver in scope.
                MembershipScreensMembershipBrowseScreenClosure5x1x2x1x2(
                    hasRemoteContent,
                    isPreviewMode,
                    isLoading,
                    hasCompletedInitialLoad,
                    membershipSummaryLoaded,
                    plansLoaded,
                    providersLoaded,
                    loadFailure,
                    requestGuard,
                    scope,
                    membershipRepository,
                    currentMembership,
                    plans,
                    paymentRepository,
                    providers,
                    authority,
                    selectedPlan,
                    errorMessage,
                    selectedPlanId,
                    showCustomerServiceDialog,
                )(this)
            }
        }
    }
}
