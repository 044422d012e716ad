/*
 * Shows the membership centre and hands a created purchase to the shared order payment flow.
 * MembershipFlow keeps one destination in composition state. The browse screen loads the summary,
 * the plans and the pay-link providers, lets the user pick a plan and a provider, and
 * submitPurchaseFromSheet creates the order and launches payment. Its two callbacks move the
 * destination to the cashier or to payment recovery, and OrderPaymentFlow returns to browsing when
 * it reports no next destination. Load results are written only for the newest request of an
 * AppLoadRequestGuard, and a purchase is checked against the signed-in owner both before and after
 * the network call.
 */
package com.talnovik.triptz.feature.membership

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.format.CurrencyFormat
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.feature.guide.GuideBottomDock
import com.talnovik.triptz.feature.guide.GuideInfoRow
import com.talnovik.triptz.feature.guide.GuideSurfaceCard
import com.talnovik.triptz.feature.guide.GuideTagChip
import com.talnovik.triptz.feature.guide.GuideTopSheetSurface
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.payment.OrderPaymentDestination
import com.talnovik.triptz.feature.payment.OrderPaymentFlow
import com.talnovik.triptz.feature.payment.launchPaymentAction
import com.talnovik.triptz.feature.payment.toOrderPaymentProviderPreview
import com.talnovik.triptz.ui.component.ScreenScaffold
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess
import com.talnovik.triptz.ui.session.LocalAuthenticatedSessionAccess
import com.talnovik.triptz.ui.testing.LocalAppTestFixturesEnabled
import com.talnovik.triptz.ui.theme.TriptzColors
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The shell route of the membership centre, opened by the `membership` link. */
const val MembershipCenterRoute = "membership"

/** The membership centre and, once a purchase is created, the payment flow for it. */
@Composable
fun MembershipFlow(
    membershipRepository: MembershipRepository,
    paymentRepository: PaylinkRepository,
    onBack: () -> Unit,
    onBackToOrders: () -> Unit,
    initialDestination: MembershipDestination = MembershipDestination.Browse,
) {
    // The state is remembered with no key, so it survives recomposition but reads
    // initialDestination only on first composition; passing a different initialDestination later
    // does not move the flow.
    var destination by remember { mutableStateOf(initialDestination) }
    // Binding the destination to current lets the Payment branch read its nested destination
    // through a smart cast.
    when (val current = destination) {
        // The two callbacks split on the launch result. An order whose payment app did not open
        // goes to the cashier with the launch message. An order whose payment app did open goes to
        // recovery with the same session preview.
        MembershipDestination.Browse -> MembershipBrowseScreen(
            membershipRepository = membershipRepository,
            paymentRepository = paymentRepository,
            onBack = onBack,
            onCheckoutCreated = { session, message -> destination = MembershipDestination.Payment(OrderPaymentDestination.Cashier(session, message)) },
            onPaymentStarted = { destination = MembershipDestination.Payment(OrderPaymentDestination.Recovery(it)) },
        )

        // Leaving the payment flow returns to the membership centre, which reloads the summary.
        is MembershipDestination.Payment -> OrderPaymentFlow(
            repository = paymentRepository,
            destination = current.destination,
            onDestinationChange = { next ->
                destination = next?.let(MembershipDestination::Payment) ?: MembershipDestination.Browse
            },
            onBackToOrders = onBackToOrders,
        )
    }
}

/**
 * Owns all loading, selection and purchase state of the centre as remembered MutableState objects.
 * They are handed by reference to the top-level helpers below, so a helper's write lands in the
 * same state this screen reads on its next recomposition.
 */
@Composable
internal fun MembershipBrowseScreen(
    membershipRepository: MembershipRepository,
    paymentRepository: PaylinkRepository,
    onBack: () -> Unit,
    onCheckoutCreated: (OrderPaymentSessionPreview, String?) -> Unit,
    onPaymentStarted: (OrderPaymentSessionPreview) -> Unit,
) {
    // The context is passed to submitPurchaseFromSheet, which forwards it to launchPaymentAction.
    val context = LocalContext.current
    val sessionAccess = LocalAuthenticatedSessionAccess.current
    // In preview mode the refresh returns without loading, and a confirmed purchase only shows a
    // notice and closes the sheet.
    val isPreviewMode = LocalAppTestFixturesEnabled.current
    val scope = rememberCoroutineScope()
    // The guard is remembered so that every refresh of this screen instance draws its request id
    // from the same guard. A response is written only while isCurrent still holds for its id.
    val requestGuard = remember { AppLoadRequestGuard() }
    val isLoading = remember { mutableStateOf(false) }
    val hasCompletedInitialLoad = remember { mutableStateOf(false) }
    // Each loaded flag is kept apart from its value, so a plan list that loaded empty can be told
    // from one that never loaded. All three flags are set together by one successful refresh.
    val membershipSummaryLoaded = remember { mutableStateOf(false) }
    val plansLoaded = remember { mutableStateOf(false) }
    val providersLoaded = remember { mutableStateOf(false) }
    // Cleared at the start of each refresh and set only by the current request when its failure
    // could be classified.
    val loadFailure = remember { mutableStateOf<AppLoadFailure?>(null) }
    val currentMembership = remember { mutableStateOf<UserMembershipSummary?>(null) }
    val plans = remember { mutableStateOf<List<MembershipPlanListItem>>(emptyList()) }
    val providers = remember { mutableStateOf<List<OpenPaylinkProviderOption>>(emptyList()) }
    val selectedPlanId = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    val showPaymentSheet = remember { mutableStateOf(false) }
    val showCustomerServiceDialog = remember { mutableStateOf(false) }

    // Both availability flags are true because both repositories are non-null parameters here. The
    // authority is recomputed on every recomposition from the current flags and failure, so
    // canPurchase follows each load as it progresses.
    val authority = resolveMembershipBrowseAuthority(
        membershipRepositoryAvailable = true,
        paymentRepositoryAvailable = true,
        hasCompletedInitialLoad = hasCompletedInitialLoad.value,
        isLoading = isLoading.value,
        membershipSummaryLoaded = membershipSummaryLoaded.value,
        plansLoaded = plansLoaded.value,
        providersLoaded = providersLoaded.value,
        failure = loadFailure.value,
    )
    // The first plan is selected until the user picks another one.
    val selectedPlan = plans.value.firstOrNull { it.id == selectedPlanId.value } ?: plans.value.firstOrNull()
    // Content counts as remote once the summary or the plans have loaded; loaded providers alone
    // do not count.
    val hasRemoteContent = membershipSummaryLoaded.value || plansLoaded.value
    // All three checks must hold. With an empty plan list selectedPlan is null, and during a
    // submission isSubmitting blocks the sheet so the same purchase cannot be confirmed twice.
    val canOpenPaymentSheet = authority.canPurchase && selectedPlan != null && !isSubmitting.value
    // A null summary and an inactive summary both give the open label; only isActive == true gives
    // the renewal label.
    val actionTitle = if (currentMembership.value?.isActive == true) "立即续费" else "立即开通"
    // The closure is remembered without keys, so it is built once with the first composition's
    // arguments. It holds the MutableState objects rather than their values, so later state
    // changes still reach it, but isPreviewMode and the repositories are fixed from that first
    // composition.
    val refresh = remember {
        MembershipScreensMembershipBrowseScreenClosure5x1x1x1(
            isPreviewMode, requestGuard, scope, isLoading, hasCompletedInitialLoad, membershipSummaryLoaded,
            plansLoaded, providersLoaded, loadFailure, membershipRepository, paymentRepository, currentMembership,
            plans, providers,
        )
    }

    // While this screen is composed, system back goes to onBack rather than to the enclosing
    // navigation.
    BackHandler(onBack = onBack)
    // Keyed on Unit, so the first load runs once each time this screen enters composition,
    // including each return from the payment flow.
    LaunchedEffect(Unit) { refresh() }

    ScreenScaffold(
        modifier = Modifier.testTag("membership-browse"),
        containerColor = TriptzColors.backgroundSecondary,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The spinner shows only for loads after the first completed one, so the initial load
            // is not presented as a pull-to-refresh. onRefresh reuses the remembered closure.
            TriptzPullToRefreshContainer(
                refreshing = isLoading.value && hasCompletedInitialLoad.value,
                onRefresh = refresh,
                modifier = Modifier.fillMaxSize(),
                strings = TriptzPullToRefreshStrings(refreshing = "正在同步会员信息"),
                testTag = "membership-browse-refresh",
            ) {
                // The content lambda is invoked with the container's scope as receiver.
                // selectedPlanId, errorMessage and showCustomerServiceDialog go in as MutableState
                // objects, so writes made inside it reach this screen.
                MembershipScreensMembershipBrowseScreenClosure5x1x2(
                    onBack, authority, currentMembership, hasRemoteContent, isPreviewMode, isLoading,
                    hasCompletedInitialLoad, membershipSummaryLoaded, plansLoaded, providersLoaded, loadFailure,
                    requestGuard, scope, membershipRepository, plans, paymentRepository, providers, selectedPlan,
                    errorMessage, selectedPlanId, showCustomerServiceDialog,
                )(this)
            }
            // The dock is a sibling of the pull-to-refresh container inside the Box, so it stays
            // pinned to the bottom edge while the content above it is pulled.
            GuideBottomDock(modifier = Modifier.align(Alignment.BottomCenter)) {
                MembershipScreensMembershipBrowseScreenClosure5x1x7(
                    onBack, actionTitle, canOpenPaymentSheet, isSubmitting, showPaymentSheet,
                )(this)
            }
        }
    }

    // The sheet needs a plan. If a reload leaves the plan list empty while the sheet is open, the
    // sheet disappears but showPaymentSheet stays true.
    if (showPaymentSheet.value && selectedPlan != null) {
        // onConfirm builds a fresh submit closure on each tap with the plan and provider current
        // at that moment.
        MembershipPaymentSheet(
            plan = selectedPlan,
            providers = providers.value,
            isSubmitting = isSubmitting.value,
            onDismiss = { showPaymentSheet.value = false },
            onConfirm = { provider ->
                MembershipScreensMembershipBrowseScreenClosure5x1x6x1(
                    authority, selectedPlan, provider, membershipRepository, isPreviewMode, onCheckoutCreated,
                    sessionAccess, scope, isSubmitting, showPaymentSheet, errorMessage, context, onPaymentStarted,
                )()
            },
        )
    }
    // The dialog is informative only: dismissing it and pressing its button both just clear the
    // flag.
    if (showCustomerServiceDialog.value) {
        AlertDialog(
            onDismissRequest = { showCustomerServiceDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = { showCustomerServiceDialog.value = false },
                    modifier = Modifier.testTag("membership-customer-service-close"),
                ) { Text("知道了") }
            },
            title = { Text("联系客服") },
            text = { Text("会员开通、支付或权益问题，请在工作日 9:00-18:00 通过“我的-意见反馈”联系走起客服，我们会尽快回复。") },
            modifier = Modifier.testTag("membership-customer-service-dialog"),
        )
    }
}

/** Picks the provider for the purchase; confirming creates the membership order. */
@Composable
private fun MembershipPaymentSheet(
    plan: MembershipPlanListItem,
    providers: List<OpenPaylinkProviderOption>,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (OpenPaylinkProviderOption) -> Unit,
) {
    // Keyed on providers, so a new provider list resets the choice. The first provider flagged
    // isDefault is chosen, else the first provider, else null. For example, [A, B(default)]
    // selects B, and an empty list selects nothing, which keeps confirm disabled.
    var selectedProviderId by remember(providers) { mutableStateOf((providers.firstOrNull { it.isDefault } ?: providers.firstOrNull())?.id) }
    // The selected provider is looked up again on every composition, so an id missing from the
    // current list yields null and disables confirm.
    val selectedProvider = providers.firstOrNull { it.id == selectedProviderId }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("membership-payment-sheet"),
        title = { Text("${plan.name} · ${CurrencyFormat.format(plan.price)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no providers, no rows follow and the confirm button stays disabled.
                if (providers.isEmpty()) `lambda-1`(this)
                // A tap only changes the selection, shown as bold dark-green text; nothing is
                // submitted until confirm.
                providers.forEach { provider ->
                    Text(
                        text = provider.name,
                        fontWeight = if (provider.id == selectedProviderId) FontWeight.Bold else FontWeight.Normal,
                        color = if (provider.id == selectedProviderId) TriptzColors.brandGreenDark else TriptzColors.textPrimary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedProviderId = provider.id }
                            .padding(vertical = 8.dp)
                            .testTag("membership-payment-provider-${provider.id}"),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { selectedProvider?.let(onConfirm) },
                enabled = selectedProvider != null && !isSubmitting,
                modifier = Modifier.testTag("membership-payment-confirm"),
            ) { Text(if (isSubmitting) "创建中" else "确认支付") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Loads the membership summary, the open plans and the pay-link providers together; only the
 * newest request may write. Preview mode loads nothing.
 */
internal fun membershipBrowseScreenRefreshMembershipData(
    isPreviewMode: Boolean,
    requestGuard: AppLoadRequestGuard,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasCompletedInitialLoad: MutableState<Boolean>,
    membershipSummaryLoaded: MutableState<Boolean>,
    plansLoaded: MutableState<Boolean>,
    providersLoaded: MutableState<Boolean>,
    loadFailure: MutableState<AppLoadFailure?>,
    membershipRepository: MembershipRepository,
    paymentRepository: PaylinkRepository,
    currentMembership: MutableState<UserMembershipSummary?>,
    plans: MutableState<List<MembershipPlanListItem>>,
    providers: MutableState<List<OpenPaylinkProviderOption>>,
) {
    // Preview mode returns before any state is touched, so isLoading stays false and
    // hasCompletedInitialLoad never becomes true.
    if (isPreviewMode) return
    // begin is called before the launch, so a refresh started later supersedes this one even when
    // this one's calls finish last.
    val requestId = requestGuard.begin()
    // Loading is marked and the old failure cleared synchronously, so the UI reacts before any
    // network call returns.
    isLoading.value = true
    loadFailure.value = null
    scope.launch {
        try {
            // The three calls run one after another in this coroutine, not in parallel. A throw
            // from any of them skips every write below, so summary, plans and providers are
            // replaced together or not at all.
            val summary = membershipRepository.getCurrentMembership()
            val openPlans = membershipRepository.getOpenPlans()
            val options = paymentRepository.getProviders()
            // A stale response is dropped whole: if another refresh began meanwhile, no value and
            // no flag is written.
            if (requestGuard.isCurrent(requestId)) {
                currentMembership.value = summary
                membershipSummaryLoaded.value = true
                plans.value = openPlans
                plansLoaded.value = true
                providers.value = options
                providersLoaded.value = true
            }
        } catch (throwable: Throwable) {
            // An error the classifier does not recognise is rethrown out of the coroutine instead
            // of being shown; the finally block still runs first.
            val failure = AppLoadFailureClassifier.classify(throwable) ?: throw throwable
            if (requestGuard.isCurrent(requestId)) loadFailure.value = failure
        } finally {
            // Only the current request ends loading, so a stale request that finishes late cannot
            // stop the newer one's spinner. hasCompletedInitialLoad is set even after a failure,
            // which enables the pull-to-refresh indicator for later loads.
            if (requestGuard.isCurrent(requestId)) {
                isLoading.value = false
                hasCompletedInitialLoad.value = true
            }
        }
    }
}

/**
 * Creates the membership order with the provider picked in the sheet, opens its payment session
 * and launches the payment; the result is read back through payment recovery, or the cashier
 * shows why the launch failed.
 */
internal fun submitPurchaseFromSheet(
    authority: MembershipBrowseAuthority,
    selectedPlan: MembershipPlanListItem,
    selectedProvider: OpenPaylinkProviderOption,
    membershipRepository: MembershipRepository,
    isPreviewMode: Boolean,
    onCheckoutCreated: (OrderPaymentSessionPreview, String?) -> Unit,
    sessionAccess: AuthenticatedSessionAccess,
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    showPaymentSheet: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    context: Context,
    onPaymentStarted: (OrderPaymentSessionPreview) -> Unit,
) {
    // This repeats the checks of the sheet's button, so a second confirm during a running
    // submission does nothing.
    if (!authority.canPurchase || isSubmitting.value) return
    // Preview mode never reaches the network; the sheet closes and the notice explains why.
    if (isPreviewMode) {
        errorMessage.value = "预览模式不会创建会员订单"
        showPaymentSheet.value = false
        return
    }
    // The owner is captured now and checked again once the order returns. A sign-out or account
    // switch during the call then shows an error instead of carrying this order into another
    // session's payment.
    val owner = sessionAccess.owner
    if (owner == null || !sessionAccess.isCurrent(owner)) {
        errorMessage.value = "当前登录状态已变化，请重新登录后再开通会员"
        showPaymentSheet.value = false
        return
    }
    // Set before the launch, so the sheet's button at once shows its creating label and stays
    // disabled until the coroutine ends.
    isSubmitting.value = true
    errorMessage.value = null
    scope.launch {
        runCatching {
            // Plan id, provider id, scene and channel type all come from the sheet's selection.
            // clientRequestNo is a new random UUID for every confirm, so each confirm sends a
            // distinct request number.
            membershipRepository.createMembershipPurchase(
                CreateMembershipPurchaseRequest(
                    membershipPlanId = selectedPlan.id,
                    paylinkProviderConfigId = selectedProvider.id,
                    scene = selectedProvider.scene,
                    channelType = selectedProvider.channelType,
                    clientRequestNo = UUID.randomUUID().toString(),
                    terminal = "android",
                ),
            )
        }.onSuccess { result ->
            showPaymentSheet.value = false
            // The sheet is already closed at this point. When the session changed, the error is
            // shown and neither navigation callback runs.
            if (!sessionAccess.isCurrent(owner)) {
                errorMessage.value = "当前登录状态已变化，请重新登录后再开通会员"
                return@onSuccess
            }
            // The preview is built from the server's result rather than from the selected plan, so
            // the name and price shown are the plan snapshot the order recorded. Its provider list
            // holds only the provider that was chosen.
            val session = OrderPaymentSessionPreview(
                tradeOrderNo = result.tradeOrderNo,
                paymentOrderNo = result.paylinkOrderNo,
                businessTypeText = "会员订阅",
                subject = result.membershipPlanSnapshot.name,
                amountText = CurrencyFormat.format(result.membershipPlanSnapshot.price),
                expireText = result.expireAtUtc,
                providers = listOf(selectedProvider.toOrderPaymentProviderPreview()),
            )
            // started becomes true only if launchPaymentAction calls onStarted; the message it
            // returns is what the cashier shows.
            var started = false
            val launchMessage = launchPaymentAction(
                context = context,
                clientPayload = result.clientPayload,
                paymentAction = result.paymentAction,
                paymentOrderNo = result.paylinkOrderNo,
                owner = owner,
                onStarted = { started = true },
                isOwnerCurrent = sessionAccess.isCurrent,
            )
            // Recovery follows only a launch that opened the payment app; otherwise the cashier
            // shows why, and its 立即支付 tries again.
            if (started) onPaymentStarted(session) else onCheckoutCreated(session, launchMessage)
        }.onFailure { throwable ->
            errorMessage.value = AppLoadFailureClassifier.classify(throwable)?.toSafeUserMessage() ?: "会员订单创建失败，请稍后重试"
        }
        // runCatching does not rethrow, so this runs after either branch and re-enables the button
        // after both a success and a failure.
        isSubmitting.value = false
    }
}

/**
 * A null membership is shown as not active. The second line depends on the authority status alone,
 * not on the membership.
 */
@Composable
internal fun MembershipSummaryCard(
    membership: UserMembershipSummary?,
    paymentStatus: MembershipAuthorityStatus,
) {
    GuideSurfaceCard(modifier = Modifier.testTag("membership-summary")) {
        GuideTagChip(if (membership?.isActive == true) "会员生效中" else "未开通会员")
        Text(
            text = if (membership?.isActive == true) "会员权益已生效" else "开通会员，解锁专属权益",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = TriptzColors.textPrimary,
        )
        // Every status maps to one line; Preview and Authoritative share the same line.
        Text(
            text = when (paymentStatus) {
                MembershipAuthorityStatus.Syncing -> "正在同步会员状态"
                MembershipAuthorityStatus.Unavailable -> "会员状态暂未同步，暂不可购买"
                MembershipAuthorityStatus.Preview,
                MembershipAuthorityStatus.Authoritative -> "支付成功后会立即回写到会员状态"
            },
            style = MaterialTheme.typography.bodySmall,
            color = TriptzColors.textSecondary,
        )
    }
}

/**
 * A fixed 160dp card for a horizontal row of plans. A selected card gets the brand tint and a
 * brand-green border, any other card the primary background and a light border. The whole card is
 * the click target.
 */
@Composable
internal fun MembershipPlanCarouselCard(
    plan: MembershipPlanListItem,
    isSelected: Boolean,
    onSelect: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .width(160.dp)
            .background(if (isSelected) TriptzColors.brandGreenTint else TriptzColors.backgroundPrimary, shape)
            .border(1.dp, if (isSelected) TriptzColors.brandGreen else TriptzColors.borderLight, shape)
            .clickable(onClick = onSelect)
            .padding(14.dp)
            .testTag("membership-plan-${plan.id}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(plan.name, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = TriptzColors.textPrimary)
        Text(CurrencyFormat.format(plan.price), style = MaterialTheme.typography.titleMedium, color = TriptzColors.brandGreenDark)
        Text("${plan.durationDays} 天", style = MaterialTheme.typography.bodySmall, color = TriptzColors.textSecondary)
    }
}

/**
 * Repeats the chosen plan's name, price and duration in days as labelled rows.
 */
@Composable
internal fun MembershipSelectedPlanSection(plan: MembershipPlanListItem) {
    GuideTopSheetSurface(title = "已选套餐", modifier = Modifier.testTag("membership-selected-plan")) {
        GuideInfoRow("套餐", plan.name)
        GuideInfoRow("价格", CurrencyFormat.format(plan.price))
        GuideInfoRow("时长", "${plan.durationDays} 天")
    }
}

/**
 * An inline notice in brand tint. The caller supplies the testTag, so each notice can be found on
 * its own.
 */
@Composable
internal fun MembershipInlineState(
    message: String,
    testTag: String,
) {
    Text(
        text = message,
        style = MaterialTheme.typography.bodySmall,
        fontWeight = FontWeight.SemiBold,
        color = TriptzColors.brandGreenDark,
        modifier = Modifier
            .fillMaxWidth()
            .background(TriptzColors.brandGreenTint, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 11.dp)
            .testTag(testTag),
    )
}
