/*
 * Renders the payment-recovery destination for one back-stack entry. It decodes the order number
 * from the "paymentOrderNo" argument and emits nothing when that yields null. A signed-in user
 * gets OrderPaymentRecoveryRoute. Everyone else gets a login-required page whose button calls
 * requestLogin with MyOrders as the recovery action. Every MutableState comes from the creator of
 * this class, so writes made through navigateToOrderCenterFromPaymentRecovery and requestLogin
 * land in state that the enclosing app shell owns and observes.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.auth.AuthSessionState
import com.talnovik.triptz.feature.order.orderPaymentProcessingResultSample
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.payment.OrderPaymentRecoveryRoute
import com.talnovik.triptz.ui.brand.TriptzPageState
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.TriptzStatePresentationResolver
import com.talnovik.triptz.ui.navigation.AppRoutes

/**
 * Implemented as a composable function type, so an instance can be handed to a navigation
 * destination as its content lambda while carrying the app-level state it needs.
 */
internal class TriptzAppTriptzRootClosure25x1x1x1x15(
    private val isLoggedIn: Boolean,
    private val paymentRepository: PaylinkRepository,
    private val uiTestScreen: AndroidUiTestScreen?,
    private val navController: NavHostController,
    private val authSessionManager: AuthSessionManager,
    private val context: Context,
    private val sessionState: State<AuthSessionState>,
    private val profileOrderCenterRequestNonce: MutableState<Long>,
    private val publishErrorMessage: MutableState<String?>,
    private val showPublishOverlay: MutableState<Boolean>,
    private val paymentRecoverySecurityMessage: MutableState<String?>,
    private val tripJoinShareCode: MutableState<String?>,
    private val tripOpenId: MutableState<String?>,
    private val pendingHomeRecoveryAction: MutableState<AuthRecoveryAction.Home?>,
    private val pendingGuideRecoveryAction: MutableState<AuthRecoveryAction.Guide?>,
    private val pendingAuthRecoveryAction: MutableState<AuthRecoveryAction?>,
    private val showLoginOverlay: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    /**
     * Reads sessionState.value inside composition, so a session change recomposes this destination
     * and the key below sees the new values.
     */
    @Composable
    override fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing argument reaches the decoder as null because of the safe call on arguments.
        val paymentOrderNo = AppRoutes.decodePaymentOrderNo(backStackEntry.arguments?.getString("paymentOrderNo"))
        if (paymentOrderNo == null) {
            // Returning early leaves the destination blank rather than opening recovery without an
            // order number.
            return
        }
        // Rebuild the route content whenever the signed-in session changes.
        key(sessionState.value.authGeneration,
            sessionState.value.userIdentity) {
            // isLoggedIn is fixed when the instance is built, unlike sessionState, which is read
            // live on every composition.
            if (isLoggedIn) {
                // onBackToOrders hands profileOrderCenterRequestNonce to the navigation helper, so
                // the order center can be asked to open through that shared state.
                OrderPaymentRecoveryRoute(
                    repository = paymentRepository,
                    paymentOrderNo = paymentOrderNo,
                    preview = if (uiTestScreen == AndroidUiTestScreen.PaymentRecovery) {
                        // A canned processing result is supplied only when the UI-test screen is
                        // PaymentRecovery, which lets that screen render without a live payment.
                        orderPaymentProcessingResultSample
                    } else {
                        // Any other test screen, or no test screen, passes null so the route works
                        // from the repository.
                        null
                    },
                    onBackToOrders = {
                        navigateToOrderCenterFromPaymentRecovery(
                            navController = navController,
                            requestState = profileOrderCenterRequestNonce,
                        )
                    },
                )
            } else {
                // The title, text and visuals for this state come from the shared resolver, so
                // they match other login-required pages.
                val presentation = TriptzStatePresentationResolver.resolve(
                    kind = TriptzStateKind.LoginRequired,
                )
                // actionTag and testTag are fixed strings that UI tests can use to find the button
                // and the page.
                TriptzPageState(
                    presentation = presentation,
                    action = TriptzPageStateAction(
                        label = "去登录",
                        onClick = {
                            requestLogin(
                                isLoggedIn, navController, authSessionManager, context, publishErrorMessage,
                                showPublishOverlay, paymentRecoverySecurityMessage, tripJoinShareCode, tripOpenId,
                                profileOrderCenterRequestNonce, pendingHomeRecoveryAction, pendingGuideRecoveryAction,
                                pendingAuthRecoveryAction, showLoginOverlay, AuthRecoveryAction.MyOrders,
                            )
                        },
                    ),
                    actionTag = "payment-recovery-login",
                    testTag = "payment-recovery-login-required",
                )
            }
        }
    }
}
