/*
 * Shows the cashier for one payment order: it fetches provider options from the repository into
 * Compose states, offers pull-to-refresh over the order content, and hosts a bottom dock for
 * launching payment. The states are created here, keyed by order and repository, and passed down
 * as MutableState objects to refreshProviders and the OrderPaymentScreensOrderCashierScreenClosure
 * builders, so every reader and writer shares the same instances. A per-screen AppLoadRequestGuard
 * orders overlapping refreshes so that only the latest reply updates the list.
 */
package com.talnovik.triptz.feature.payment

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.feature.guide.GuideBottomDock
import com.talnovik.triptz.feature.order.OrderPaymentProviderPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.OpenPaylinkProviderOption
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.ui.component.ScreenScaffold
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.session.LocalAuthenticatedSessionAccess
import com.talnovik.triptz.ui.testing.LocalAppTestFixturesEnabled
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun OrderCashierScreen(
    repository: PaylinkRepository?,
    preview: OrderPaymentSessionPreview,
    paymentMessage: String? = null,
    onBack: () -> Unit,
    onRecover: () -> Unit,
) {
    // Context, session access and the coroutine scope are captured here and handed only to the
    // bottom dock's content, which launches payment.
    val context = LocalContext.current
    val access = LocalAuthenticatedSessionAccess.current
    val testFixturesEnabled = LocalAppTestFixturesEnabled.current
    // The remembered scope is cancelled when this screen leaves composition, which also cancels
    // any provider fetch still in flight.
    val scope = rememberCoroutineScope()
    // Fixture providers are only shown when no repository is available in test fixture mode.
    val showPreviewProviders = testFixturesEnabled && repository == null
    // Keyed on the order, repository and fixture flag so a change to any of them resets the list;
    // fixture providers are seeded only when nothing will be fetched, otherwise the list starts
    // empty until the first load.
    val providersState = remember(preview.paymentOrderNo, repository, showPreviewProviders) {
        mutableStateOf(if (showPreviewProviders) preview.providers else emptyList())
    }
    var providers by providersState
    // Loading and error state reset with the order or repository but not with the fixture flag,
    // since the flag alone never triggers a fetch.
    val isLoadingProvidersState = remember(preview.paymentOrderNo, repository) { mutableStateOf(false) }
    var isLoadingProviders by isLoadingProvidersState
    val providerErrorMessageState = remember(preview.paymentOrderNo, repository) { mutableStateOf<String?>(null) }
    var providerErrorMessage by providerErrorMessageState

    // Payment launch state is keyed only on the order, so swapping the repository does not clear
    // an in-flight launch or its message for the same order.
    val isLaunchingPaymentState = remember(preview.paymentOrderNo) { mutableStateOf(false) }
    val paymentMessageState = remember(preview.paymentOrderNo) { mutableStateOf(paymentMessage) }

    // A fresh guard per order and repository means requests issued against a previous repository
    // can never pass the isCurrent check.
    val providerRequestGuard = remember(preview.paymentOrderNo, repository) {
        AppLoadRequestGuard()
    }

    // Local wrapper so the effect can refresh without repeating the six arguments; it uses the
    // states of the current composition.
    fun refreshProviders() {
        refreshProviders(
            repository,
            providerRequestGuard,
            scope,
            isLoadingProvidersState,
            providerErrorMessageState,
            providersState,
        )
    }

    // System back is routed to onBack while this screen is composed.
    BackHandler(onBack = onBack)

    // Keyed on the repository only; an order change without a repository change does not refetch
    // here.
    LaunchedEffect(repository) {
        refreshProviders()
    }

    ScreenScaffold(
        modifier = Modifier.testTag("order-cashier"),
        containerColor = TriptzColors.backgroundSecondary,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Read from the loading state, so each flip of isLoadingProviders recomposes the
            // indicator, including refreshes started by the effect.
            val refreshing = isLoadingProviders
            // The refresh callback is built from the same repository, guard, scope and states as
            // refreshProviders, so a pull and the launch effect write the same list and flags.
            TriptzPullToRefreshContainer(
                refreshing = refreshing,
                onRefresh = OrderPaymentScreensOrderCashierScreenClosure2x1x1x1(
                    repository,
                    providerRequestGuard,
                    scope,
                    isLoadingProvidersState,
                    providerErrorMessageState,
                    providersState,
                ),
                strings = TriptzPullToRefreshStrings(refreshing = "正在同步支付渠道"),
                modifier = Modifier.fillMaxSize(),
                testTag = "order-cashier-refresh",
                content = { OrderPaymentScreensOrderCashierScreenClosure2x1x2(
                    onBack,
                    preview,
                    isLoadingProvidersState,
                    providerErrorMessageState,
                    providersState,
                    onRecover,
                    paymentMessageState,
                )(this) },
            )
            // Aligned to the bottom of the Box and drawn after the refresh container, so it sits
            // over the scrolling content; it shares paymentMessageState with the content above and
            // alone receives isLaunchingPaymentState.
            GuideBottomDock(
                modifier = Modifier.align(Alignment.BottomCenter),
                content = { OrderPaymentScreensOrderCashierScreenClosure2x1x3(
                    onBack,
                    isLaunchingPaymentState,
                    repository,
                    paymentMessageState,
                    preview,
                    access,
                    scope,
                    context,
                )(this) },
            )
        }
    }
}

/**
 * Reloads the providers of the cashier into the passed states; a stale reply is dropped.
 */
internal fun refreshProviders(
    repository: PaylinkRepository?,
    providerRequestGuard: AppLoadRequestGuard,
    scope: CoroutineScope,
    isLoadingProvidersState: MutableState<Boolean>,
    providerErrorMessageState: MutableState<String?>,
    providersState: MutableState<List<OrderPaymentProviderPreview>>,
) {
    // Delegated properties over the passed states, so the assignments below write straight into
    // the caller's remembered state.
    var providers by providersState
    var isLoadingProviders by isLoadingProvidersState
    var providerErrorMessage by providerErrorMessageState

    // Without a repository there is nothing to fetch; loading and error are cleared so the
    // screen never sits in a spinner or shows a stale error.
    if (repository == null) {
        providerErrorMessage = null
        isLoadingProviders = false
        return
    }

    // The request token is taken synchronously before launch, so the order of tokens follows the
    // order of refresh calls even if coroutines start late.
    val request = providerRequestGuard.begin()
    // Loading is set and the old error cleared at once; providers are left as they are until the
    // reply arrives, so a refresh keeps the current list visible.
    isLoadingProviders = true
    providerErrorMessage = null
    scope.launch {
        val result = runCatching {
            // Each provider option is mapped to a preview row; an exception from the fetch or the
            // mapping becomes a failed Result instead of escaping the coroutine.
            repository.getProviders().map(OpenPaylinkProviderOption::toOrderPaymentProviderPreview)
        }
        // A refresh started after this one makes this request stale; dropping its result here
        // keeps an older, slower response from overwriting newer providers or errors.
        if (!providerRequestGuard.isCurrent(request)) return@launch
        // On failure the list is emptied rather than kept, so the error message never appears
        // beside providers from an earlier load.
        providers = result.getOrElse { exception ->
            providerErrorMessage = exception.toOrderCashierMessage("支付方式暂时加载失败，请稍后重试。")
            emptyList()
        }
        // Reached only on the current request's path; a stale reply returns above and leaves the
        // flag to the newer refresh.
        isLoadingProviders = false
    }
}

/**
 * Uses the classifier's user message when it recognises the failure, otherwise the given fallback;
 * for example an unrecognised exception yields the fallback text passed in by refreshProviders.
 */
private fun Throwable.toOrderCashierMessage(fallback: String): String =
    AppLoadFailureClassifier.classify(this)?.toSafeUserMessage() ?: fallback
