/*
 * Renders the membership browse column as either a full-page state or the normal browse content,
 * depending on shared load flags. The constructor receives `MutableState` holders and
 * repositories, and `invoke` reads them during composition, so any change to those holders makes
 * this block render again. A login-required failure wins over everything else. A full-page loading
 * or failure state only replaces the content when `hasRemoteContent` is false. The recoverable
 * full-page states get a reload action built from the same state holders, so a reload feeds back
 * into this screen.
 */
package com.talnovik.triptz.feature.membership

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.feature.guide.GuideSecondaryButton
import com.talnovik.triptz.feature.guide.GuideTopSheetSurface
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.ui.brand.TriptzPageState
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.brand.TriptzPageStateLayout
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.TriptzStatePresentationResolver

import kotlinx.coroutines.CoroutineScope

internal class MembershipScreensMembershipBrowseScreenClosure5x1x2x1x2(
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
    private val currentMembership: MutableState<UserMembershipSummary?>,
    private val plans: MutableState<List<MembershipPlanListItem>>,
    private val paymentRepository: PaylinkRepository,
    private val providers: MutableState<List<OpenPaylinkProviderOption>>,
    private val authority: MembershipBrowseAuthority,
    private val selectedPlan: MembershipPlanListItem?,
    private val errorMessage: MutableState<String?>,
    private val selectedPlanId: MutableState<String?>,
    private val showCustomerServiceDialog: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Authentication failure is checked first and is excluded from the other two flags, so it
        // shows even when `hasRemoteContent` is true.
        val authenticationFailure = loadFailure.value == AppLoadFailure.AuthenticationRequired
        // Full-page loading needs all four conditions. For example, `isLoading` true but
        // `hasCompletedInitialLoad` true gives false, so later reloads keep the existing content
        // on screen.
        val initialLoadState = !authenticationFailure &&
            !hasCompletedInitialLoad.value &&
            isLoading.value &&
            !hasRemoteContent
        // When remote content exists, a non-null `loadFailure` is not shown full-page; it falls
        // through to the inline message in the else branch.
        val loadFailureState = !authenticationFailure &&
            loadFailure.value != null &&
            !hasRemoteContent

        // Branch order sets precedence. With `loadFailure` set to `AuthenticationRequired` and
        // `isLoading` true, the result is `LoginRequired`, never `Loading`.
        val stateKind = when {
            authenticationFailure -> TriptzStateKind.LoginRequired
            initialLoadState -> TriptzStateKind.Loading
            // The `!!` relies on `loadFailureState`, which already required a non-null
            // `loadFailure`. The failure is reduced to its kind here, and the next step resolves
            // that kind into a presentation.
            loadFailureState -> TriptzStatePresentationResolver.resolve(loadFailure.value!!).kind
            else -> null
        }
        if (stateKind != null) {
            // All three branches pass through this single kind-to-presentation lookup, so each
            // full-page state is drawn the same way.
            val state = TriptzStatePresentationResolver.resolve(stateKind)
            var action: TriptzPageStateAction? = null
            // Only recoverable states offer a reload action.
            if (stateKind in setOf(
                    TriptzStateKind.NetworkOffline,
                    TriptzStateKind.LoadFailed,
                    TriptzStateKind.Maintenance,
                )
            ) {
                // Keying `remember` on every captured holder and repository rebuilds the reload
                // lambda only when one of them changes. `authority`, `selectedPlan` and the dialog
                // flags are not keys because the reload does not capture them.
                val reload: () -> Unit = remember(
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
                ) {
                    // The reload receives the same holders this closure reads, so any values it
                    // writes to `isLoading`, `loadFailure`, `plans` or `providers` cause this
                    // block to render again.
                    MembershipScreensMembershipBrowseScreenClosure5x1x2x1x2x1x1(
                        isPreviewMode,
                        requestGuard,
                        scope,
                        isLoading,
                        hasCompletedInitialLoad,
                        membershipSummaryLoaded,
                        plansLoaded,
                        providersLoaded,
                        loadFailure,
                        membershipRepository,
                        paymentRepository,
                        currentMembership,
                        plans,
                        providers,
                    )
                }
                // `action` stays null for `LoginRequired` and `Loading`, so those states show no
                // button.
                action = TriptzPageStateAction("重新加载", reload)
            }
            // The arguments are positional; the two strings are the test tags for the retry
            // control and the state container.
            TriptzPageState(
                state,
                Modifier,
                TriptzPageStateLayout.Section,
                action,
                "membership-browse-retry",
                false,
                "membership-browse-state",
            )
        } else {
            // This branch also runs while `loadFailure` is non-null, as long as remote content
            // exists.
            MembershipSummaryCard(
                membership = currentMembership.value,
                paymentStatus = authority.status
            )
            // The load failure and `errorMessage` each render their own inline message, so both
            // can appear at once.
            loadFailure.value?.let { MembershipInlineState(it.toSafeUserMessage(), "membership-browse-load-error") }
            errorMessage.value?.let { MembershipInlineState(it, "membership-browse-error") }

            // The plan list receives `selectedPlanId` alongside `plans` and `selectedPlan`.
            GuideTopSheetSurface(
                title = "可选套餐",
                subtitle = "左右滑动选择套餐，权益说明会随选择同步更新。",
                modifier = Modifier.testTag("membership-browse-plans"),
                content = { MembershipScreensMembershipBrowseScreenClosure5x1x2x1x2x4(plans, selectedPlan, selectedPlanId)(this) },
            )

            if (selectedPlan != null) {
                // Copying into a local `val` gives the non-null type that the content lambda below
                // captures.
                val plan = selectedPlan

                MembershipSelectedPlanSection(plan = plan)

                GuideTopSheetSurface(
                    title = "会员权益说明",
                    subtitle = "支付前请确认当前套餐包含的权益。",
                    modifier = Modifier.testTag("membership-benefits-description"),
                    content = { MembershipScreensMembershipBrowseScreenClosure5x1x2x1x2x5x1(plan)(this) },
                )
            }

            GuideTopSheetSurface(
                title = "客服支持",
                subtitle = "会员开通、支付或权益使用遇到问题，可随时联系走起客服。",
                modifier = Modifier.testTag("membership-customer-service-section")
            ) {
                // The click only sets `showCustomerServiceDialog` to true; nothing in this block
                // sets it back to false.
                GuideSecondaryButton(
                    text = "联系客服",
                    modifier = Modifier.fillMaxWidth(),
                    testTag = "membership-customer-service",
                    onClick = { showCustomerServiceDialog.value = true },
                )
            }

            // An empty provider list shows a titled placeholder section with no content. When
            // providers exist, this block adds nothing.
            if (providers.value.isEmpty()) {
                GuideTopSheetSurface(
                    title = "支付方式",
                    subtitle = "支付方式由后端渠道配置返回。",
                    modifier = Modifier.testTag("membership-browse-provider-empty")
                ) { }
            }
        }
    }
}
