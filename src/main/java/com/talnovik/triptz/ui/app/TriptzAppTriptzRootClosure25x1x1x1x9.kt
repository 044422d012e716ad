/*
 * Renders the message-center destination for one back-stack entry. It decodes the tab and two
 * conversation ids from the entry's arguments. A signed-in user then sees MessageCenterScreen, and
 * anyone else sees a login-required page state. The body sits inside a key on the session's auth
 * generation and user identity, so a session change discards and rebuilds the subtree. Callbacks
 * are wrapped in remember so they keep their identity across recompositions. The login callback
 * hands requestLogin a MessageCenter recovery action carrying the decoded targets, plus the shared
 * overlay and pending-action states.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.auth.AuthSessionState
import com.talnovik.triptz.core.notification.NotificationPermissionRequestStore
import com.talnovik.triptz.feature.im.ImRealtimeSession
import com.talnovik.triptz.feature.im.ImRepository
import com.talnovik.triptz.feature.message.MessageCenterScreen
import com.talnovik.triptz.feature.message.MessageRepository
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.ui.brand.TriptzPageState
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.TriptzStatePresentationResolver
import com.talnovik.triptz.ui.navigation.AppRoutes

/**
 * isLoggedIn and shouldShowNotificationPermissionNotice are plain values fixed when the object is
 * built. The MutableState fields are shared with the caller: one is written directly here, and the
 * rest are handed to the permission closure or to requestLogin.
 */
internal class TriptzAppTriptzRootClosure25x1x1x1x9(
    private val isLoggedIn: Boolean,
    private val messageRepository: MessageRepository,
    private val imRepository: ImRepository,
    private val imRealtimeSessionFactory: () -> ImRealtimeSession?,
    private val safetyRepository: SafetyRepository?,
    private val shouldShowNotificationPermissionNotice: Boolean,
    private val isUiTestShell: Boolean,
    private val context: Context,
    private val arePushNotificationsEnabled: MutableState<Boolean>,
    private val notificationPermissionRequestStore: NotificationPermissionRequestStore,
    private val postNotificationsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val navController: NavHostController,
    private val authSessionManager: AuthSessionManager,
    private val sessionState: State<AuthSessionState>,
    private val showNotificationPermissionSettingsGuide: MutableState<Boolean>,
    private val hasDismissedNotificationPermissionNotice: MutableState<Boolean>,
    private val publishErrorMessage: MutableState<String?>,
    private val showPublishOverlay: MutableState<Boolean>,
    private val paymentRecoverySecurityMessage: MutableState<String?>,
    private val tripJoinShareCode: MutableState<String?>,
    private val tripOpenId: MutableState<String?>,
    private val profileOrderCenterRequestNonce: MutableState<Long>,
    private val pendingHomeRecoveryAction: MutableState<AuthRecoveryAction.Home?>,
    private val pendingGuideRecoveryAction: MutableState<AuthRecoveryAction.Guide?>,
    private val pendingAuthRecoveryAction: MutableState<AuthRecoveryAction?>,
    private val showLoginOverlay: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Bundle.getString yields null for a missing argument, and the safe call yields null when
        // the entry has no arguments. Either way the decoder receives null.
        val messageCenterTab = AppRoutes.decodeMessageCenterTab(
            backStackEntry.arguments?.getString("tab")
        )
        // Each id is decoded independently, so the IM id and the external id can both be set, or
        // both be null.
        val imTargetConversationId = AppRoutes.decodeMessageCenterImConversationId(
            backStackEntry.arguments?.getString("imConversationId")
        )
        val externalTargetConversationId = AppRoutes.decodeMessageCenterExternalConversationId(
            backStackEntry.arguments?.getString("conversationId")
        )
        // Rebuild the message center whenever the signed-in session changes.
        key(
            sessionState.value.authGeneration,
            sessionState.value.userIdentity
        ) {
            // This reads the constructor value, not sessionState. The branch therefore changes
            // only when a new closure instance is built, even though the key above rebuilds on
            // session changes.
            if (isLoggedIn) {
                MessageCenterScreen(
                    messageRepository = messageRepository,
                    imRepository = imRepository,
                    imRealtimeSessionFactory = imRealtimeSessionFactory,
                    safetyRepository = safetyRepository,
                    initialTab = messageCenterTab,
                    initialImConversationId = imTargetConversationId,
                    initialExternalConversationId = externalTargetConversationId,
                    showNotificationPermissionNotice = shouldShowNotificationPermissionNotice,
                    onRequestNotificationPermission = remember(
                        isUiTestShell,
                        context,
                        arePushNotificationsEnabled,
                        notificationPermissionRequestStore,
                        postNotificationsPermissionLauncher
                    ) {
                        // The callback is rebuilt only when one of the five remember keys changes.
                        // showNotificationPermissionSettingsGuide is captured from the build that
                        // ran under those keys.
                        TriptzAppTriptzRootClosure25x1x1x1x9x1x1(
                            isUiTestShell,
                            context,
                            notificationPermissionRequestStore,
                            postNotificationsPermissionLauncher,
                            arePushNotificationsEnabled,
                            showNotificationPermissionSettingsGuide,
                        )
                    },
                    onDismissNotificationPermissionNotice = remember {
                        {
                            // remember with no keys keeps a single lambda for the life of this key
                            // block. It only sets the flag, so repeated dismissals have no further
                            // effect.
                            hasDismissedNotificationPermissionNotice.value = true
                        }
                    },
                    onBack = remember(navController) {
                        {
                            // popBackStack returns a Boolean. The trailing Unit makes the lambda
                            // return Unit instead of that result.
                            navController.popBackStack()
                            Unit
                        }
                    },
                )
            } else {
                // The LoginRequired presentation is resolved again on every recomposition of this
                // branch.
                val presentation = TriptzStatePresentationResolver.resolve(TriptzStateKind.LoginRequired)
                // The three decoded targets are remember keys, so the callback is rebuilt when the
                // route points at another tab or conversation. The recovery action therefore never
                // carries stale ids. isLoggedIn is also a key, although it is always false in this
                // branch.
                val onLogin: () -> Unit = remember(
                    isLoggedIn,
                    navController,
                    authSessionManager,
                    context,
                    messageCenterTab,
                    imTargetConversationId,
                    externalTargetConversationId
                ) {
                    {
                        // requestLogin receives the shared publish, payment, trip, order-center
                        // and pending recovery states. It also receives a MessageCenter recovery
                        // action that describes this destination by its decoded tab and
                        // conversation ids.
                        requestLogin(
                            isLoggedIn,
                            navController,
                            authSessionManager,
                            context,
                            publishErrorMessage,
                            showPublishOverlay,
                            paymentRecoverySecurityMessage,
                            tripJoinShareCode,
                            tripOpenId,
                            profileOrderCenterRequestNonce,
                            pendingHomeRecoveryAction,
                            pendingGuideRecoveryAction,
                            pendingAuthRecoveryAction,
                            showLoginOverlay,
                            AuthRecoveryAction.MessageCenter(
                                    tab =
                                        messageCenterTab,
                                    imConversationId =
                                        imTargetConversationId,
                                    externalConversationId =
                                        externalTargetConversationId
                                )
                        )
                    }
                }
                // testTag gives tests a fixed handle on this login prompt.
                TriptzPageState(
                    presentation = presentation,
                    action = TriptzPageStateAction(
                        label = "去登录",
                        onClick = onLogin
                    ),
                    testTag = "message-center-login",
                )
            }
        }
    }
}
