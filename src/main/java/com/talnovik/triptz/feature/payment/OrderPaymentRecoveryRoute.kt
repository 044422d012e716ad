/*
 * Recovers a payment order from its number. It starts from a placeholder session, loads the
 * recovery record and a synced order from the repository for the signed-in owner, and then shows a
 * loading list, an error page with an optional reload, or OrderPaymentFlow. Session, result,
 * loading and failure live in remembered states keyed by order, repository and preview, and a
 * request guard plus owner checks stop stale or cross-account replies from landing. Destination
 * changes from the flow are written back through onDestinationSelected.
 */
package com.talnovik.triptz.feature.payment

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.feature.order.OrderPaymentResultPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview
import com.talnovik.triptz.feature.paylink.PaylinkTestTags
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.ui.brand.TriptzPageState
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.TriptzStatePresentationResolver
import com.talnovik.triptz.ui.component.ScreenScaffold
import com.talnovik.triptz.ui.session.LocalAuthenticatedSessionAccess
import com.talnovik.triptz.ui.testing.LocalAppTestFixturesEnabled
import com.talnovik.triptz.ui.theme.TriptzColors

// Restores the payment session of an order, loads it, and picks the screen to show
// (loading, failure with retry, or the payment flow).
@Composable
fun OrderPaymentRecoveryRoute(
    repository: PaylinkRepository? = null,
    paymentOrderNo: String,
    preview: OrderPaymentResultPreview? = null,
    onBackToOrders: () -> Unit,
) {
    // Read at composition; the effect below captures this instance to check the owner before and
    // after loading.
    val sessionAccess = LocalAuthenticatedSessionAccess.current
    val testFixturesEnabled = LocalAppTestFixturesEnabled.current
    // A placeholder session keyed by order number, so the flow has something to show before the
    // first load completes.
    var session by remember(paymentOrderNo) { mutableStateOf(neutralPaymentSession(paymentOrderNo)) }
    // Seeded from the preview and reset whenever the order or the preview changes, so a new
    // preview replaces a loaded result.
    var result by remember(paymentOrderNo, preview) { mutableStateOf(preview) }
    // Loading starts true only when a repository exists; otherwise the effect returns at once and
    // nothing would clear it.
    var isLoading by remember(paymentOrderNo, repository) { mutableStateOf(repository != null) }
    var loadFailure by remember(paymentOrderNo, repository, testFixturesEnabled) {
        // With no repository, nothing would ever load, so this starts in a failed state unless
        // test fixtures supply the content.
        mutableStateOf(if (repository == null && !testFixturesEnabled) AppLoadFailure.LoadFailed else null)
    }
    // Bumping this value restarts the load effect, which is how the retry action reloads.
    var reloadNonce by remember(paymentOrderNo) { mutableStateOf(0) }
    // Recreated with the order or repository, so a request begun against an old pair is never
    // current again.
    val requestGuard = remember(paymentOrderNo, repository) { AppLoadRequestGuard() }
    // A loaded or preview result takes precedence over the recovery session.
    val destination = result?.let(OrderPaymentDestination::Result) ?: OrderPaymentDestination.Recovery(session)

    // System back leaves the route for the order list in every state, including loading and error.
    BackHandler(onBack = onBackToOrders)
    // A change to any key cancels the running load and starts a new one; reloadNonce is the only
    // key the UI changes itself.
    LaunchedEffect(repository, paymentOrderNo, reloadNonce) {
        // Without a repository the states keep their initial values: not loading, and failed
        // unless test fixtures are on, in which case the flow shows the placeholder session.
        if (repository == null) return@LaunchedEffect
        val owner = sessionAccess.owner
        // Without a current owner the repository is never called; the user is asked to sign in
        // instead.
        if (owner == null || !sessionAccess.isCurrent(owner)) {
            loadFailure = AppLoadFailure.AuthenticationRequired
            isLoading = false
            return@LaunchedEffect
        }
        // A blank order number cannot be recovered, so it fails without a request.
        if (paymentOrderNo.isBlank()) {
            loadFailure = AppLoadFailure.LoadFailed
            isLoading = false
            return@LaunchedEffect
        }
        // Begin a new request id so a slower, older load cannot overwrite state or clear the
        // loading flag after a newer one starts.
        val requestId = requestGuard.begin()
        // Set again because a retry starts from the error screen with loading false; clearing the
        // failure keeps the error page from returning after a successful load.
        isLoading = true
        loadFailure = null
        try {
            // Recovery and sync run one after the other; if either throws, neither session nor
            // result is written, since both assignments come after the second call.
            val recovery = repository.getRecovery(paymentOrderNo)
            // The session held before this load fills any fields the recovery does not carry.
            val loadedSession = recovery.toOrderPaymentSessionPreview(fallback = session)
            val syncedOrder = repository.syncOrder(
                orderNo = paymentOrderNo,
            )
            // The owner is rechecked after both calls because the session may change while they
            // suspend; a stale or different owner must not see this order's data.
            if (requestGuard.isCurrent(requestId) && sessionAccess.isCurrent(owner)) {
                session = loadedSession
                result = syncedOrder.toOrderPaymentResultPreview(session = loadedSession)
            } else if (requestGuard.isCurrent(requestId)) {
                loadFailure = AppLoadFailure.AuthenticationRequired
            }
        } catch (throwable: Throwable) {
            // Failures the classifier does not recognize are rethrown, which also lets coroutine
            // cancellation propagate instead of showing an error page.
            val failure = AppLoadFailureClassifier.classify(throwable) ?: throw throwable
            // A recognised failure from a superseded request is discarded, leaving the newer
            // load's state intact.
            if (requestGuard.isCurrent(requestId)) loadFailure = failure
        } finally {
            // Only the current request clears loading; a superseded one leaves the flag to its
            // successor.
            if (requestGuard.isCurrent(requestId)) isLoading = false
        }
    }
    when {
        // Branch order matters: loading hides any failure, and a failure hides the flow.
        isLoading -> ScreenScaffold(
            containerColor = TriptzColors.backgroundSecondary,
        ) {
            TriptzLoadingList(
                modifier = Modifier.fillMaxSize(),
                count = PaylinkTestTags.PAYMENT_RECOVERY_LOADING_ROUTE_ITEM_COUNT,
                topContentTestTag = PaylinkTestTags.PAYMENT_RECOVERY_LOADING_ROUTE,
                topContentSemantics = "订单支付恢复加载",
            )
        }

        loadFailure != null -> ScreenScaffold(
            containerColor = TriptzColors.backgroundSecondary,
        ) {
            // The failure is mapped to a kind first, and the presentation is derived from that
            // kind.
            val kind = TriptzStatePresentationResolver.resolve(loadFailure!!).kind
            val presentation = TriptzStatePresentationResolver.resolve(kind)
            // Only transient failures offer a reload action.
            val action = if (kind in setOf(
                    TriptzStateKind.NetworkOffline,
                    TriptzStateKind.LoadFailed,
                    TriptzStateKind.Maintenance,
                )
            ) {
                // Incrementing the nonce re-keys the LaunchedEffect, which reruns the whole load,
                // including the owner and blank-number checks.
                TriptzPageStateAction("重新加载", { reloadNonce += 1 })
            } else {
                null
            }
            // actionTag is withheld only for LoginRequired; other kinds keep the retry tag whether
            // or not an action was built.
            TriptzPageState(
                presentation = presentation,
                action = action,
                actionTag = if (kind != TriptzStateKind.LoginRequired) "order-payment-recovery-route-retry" else null,
                testTag = "order-payment-recovery-route-error",
            )
        }

        else -> OrderPaymentFlow(
            destination = destination,
            onDestinationChange = { next ->
                val cachedSession = session
                onDestinationSelected(
                    destination = next,
                    cachedSessionPreview = cachedSession,
                    updateSession = { session = it },
                    updateResult = { result = it },
                    onBackToOrders = onBackToOrders,
                )
            },
            onBackToOrders = onBackToOrders,
            repository = repository,
        )
    }
}

/**
 * Cashier and Recovery are handled the same way here: both drop the result and adopt the
 * destination's session.
 */
private fun onDestinationSelected(
    destination: OrderPaymentDestination?,
    cachedSessionPreview: OrderPaymentSessionPreview,
    updateSession: (OrderPaymentSessionPreview) -> Unit,
    updateResult: (OrderPaymentResultPreview?) -> Unit,
    onBackToOrders: () -> Unit,
) {
    // A null destination touches no state and only leaves the route.
    when (destination) {
        // Clearing the result first makes the destination fall back to Recovery with the new
        // session.
        is OrderPaymentDestination.Cashier -> {
            updateResult(null)
            updateSession(destination.session)
        }

        is OrderPaymentDestination.Recovery -> {
            updateResult(null)
            updateSession(destination.session)
        }

        // The result screen's own actions route a confirmed payment back to the order list.
        is OrderPaymentDestination.Result -> updateResult(destination.result)

        // Leaving the flow returns to the order list.
        null -> onBackToOrders()
    }
}
