/*
 * Assembles the profile tab from remembered MutableState values. Flags and nullable destinations
 * decide which layers are open, and those layers are stacked in one Box in draw order, so later
 * ones cover earlier ones. Loads run in LaunchedEffects keyed on login and on refresh requests
 * whose nonce, when above zero, forces a refresh. Lifecycle observers bump those nonces on resume
 * and start. The shell is told whether any layer is open and is handed a back handler that closes
 * layers one at a time.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.feature.appdocuments.AppDocumentLink
import com.talnovik.triptz.feature.appdocuments.AppDocumentRepository
import com.talnovik.triptz.feature.appdocuments.AppDocumentWebViewSheet
import com.talnovik.triptz.feature.config.AppComplianceRuntimeConfig
import com.talnovik.triptz.feature.content.ContentDetailSource
import com.talnovik.triptz.feature.content.ContentRepository
import com.talnovik.triptz.feature.content.PublicContentDetailScreen
import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.feedback.FeedbackRepository
import com.talnovik.triptz.feature.guide.GuideApplicationDestination
import com.talnovik.triptz.feature.guide.GuideApplicationFlow
import com.talnovik.triptz.feature.guide.GuideBuyerBookingDestination
import com.talnovik.triptz.feature.guide.GuideBuyerBookingsFlow
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.toPublicContentPreview
import com.talnovik.triptz.feature.im.ImRepository
import com.talnovik.triptz.feature.membership.MembershipDestination
import com.talnovik.triptz.feature.membership.MembershipFlow
import com.talnovik.triptz.feature.membership.MembershipRepository
import com.talnovik.triptz.feature.membership.UserMembershipSummary
import com.talnovik.triptz.feature.message.MessageCenterSummary
import com.talnovik.triptz.feature.message.MessageRepository
import com.talnovik.triptz.feature.order.OrderDestination
import com.talnovik.triptz.feature.order.OrderFlow
import com.talnovik.triptz.feature.order.OrderRepository
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.route.MyTravelRouteListItem
import com.talnovik.triptz.feature.route.RouteDetailScreen
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.feature.route.RouteRepository
import com.talnovik.triptz.feature.safety.AccountDeletionScreen
import com.talnovik.triptz.feature.safety.BlockedUsersScreen
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.trip.TripRepository
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.resolveTriptzPageStateDecision
import com.talnovik.triptz.ui.component.CustomerServiceContactDialog
import com.talnovik.triptz.ui.testing.LocalAppTestFixturesEnabled
import kotlin.coroutines.cancellation.CancellationException

/**
 * The profile tab: header, shortcuts, the Content/Route × Mine/Favorite grid, and the layers
 * opened from it (settings drawer, profile editor, feedback, documents, customer service, logout
 * confirmation, content detail), the order centre and the membership centre. Entries that belong
 * to other areas (guide application and bookings, routes) only record their destination here.
 */
@Composable
fun ProfileScreen(
    appDocumentRepository: AppDocumentRepository,
    profileRepository: ProfileRepository,
    membershipRepository: MembershipRepository?,
    messageRepository: MessageRepository?,
    orderRepository: OrderRepository,
    paymentRepository: PaylinkRepository,
    regionRepository: RegionRepository,
    routeRepository: RouteRepository,
    feedbackRepository: FeedbackRepository,
    safetyRepository: SafetyRepository,
    complianceConfig: AppComplianceRuntimeConfig?,
    contentRepository: ContentRepository,
    homeRepository: HomeRepository,
    tripRepository: TripRepository,
    guideRepository: GuideRepository,
    imRepository: ImRepository,
    initialDestination: ProfileInitialDestination?,
    orderCenterRequestNonce: Long,
    onOrderCenterRequestConsumed: () -> Unit,
    isLoggedIn: Boolean,
    onLogout: () -> Unit,
    onLoginRequired: () -> Unit,
    onOpenMessageCenter: (String?, String?) -> Unit,
    onOpenGuide: () -> Unit,
    onOpenRouteEditor: (String) -> Unit,
    onChromeOverlayPresentedChange: (Boolean) -> Unit,
    bottomContentPadding: Dp,
    onBusinessBackHandlerChanged: ((() -> Boolean)?) -> Unit,
) {
    // Passed on to the page content, both alone and combined with the logged-out state into one
    // flag.
    val fixturesEnabled = LocalAppTestFixturesEnabled.current

    // Seeded from what the repository already holds, so the header can show data before the first
    // fetch returns.
    val profileDetailState = remember { mutableStateOf(profileRepository.peekMyProfile()) }
    val membershipSummaryState = remember { mutableStateOf(UserMembershipSummary()) }
    val messageSummaryState = remember { mutableStateOf(MessageCenterSummary()) }

    val showsSettingsDrawer = remember { mutableStateOf(false) }
    // The editor opens at once when the tab is entered with the editor destination; remember reads
    // this value only on first composition.
    val showsProfileEditor = remember { mutableStateOf(initialDestination == ProfileInitialDestination.ProfileEditor) }
    val presentedDocument = remember { mutableStateOf<AppDocumentLink?>(null) }
    val showsFeedbackScreen = remember { mutableStateOf(false) }
    val showsCustomerServiceDialog = remember { mutableStateOf(false) }
    val showsAccountDeletion = remember { mutableStateOf(false) }
    val showsBlockedUsers = remember { mutableStateOf(false) }
    val showsLogoutConfirmation = remember { mutableStateOf(false) }

    // Each nullable destination is its own layer: null means closed, and a value opens the
    // matching flow at that destination.
    val orderDestinationState = remember { mutableStateOf<OrderDestination?>(null) }
    val membershipDestinationState = remember { mutableStateOf<MembershipDestination?>(null) }
    val guideApplicationDestinationState = remember { mutableStateOf<GuideApplicationDestination?>(null) }
    val guideBuyerDestinationState = remember { mutableStateOf<GuideBuyerBookingDestination?>(null) }

    val primaryTabState = remember { mutableStateOf(ProfilePrimaryTab.Content) }
    val secondaryTabState = remember { mutableStateOf(ProfileSecondaryTab.Mine) }
    val openedOwnedRouteState = remember { mutableStateOf<RoutePreview?>(null) }
    val openedFavoriteRouteState = remember { mutableStateOf<RoutePreview?>(null) }
    val openedContentState = remember { mutableStateOf<PublicContentPreview?>(null) }
    // There are three separate refresh requests, so refreshing one area does not reload the
    // others. Any nonce above zero makes the matching load forced.
    val profileRefreshRequestState = remember { mutableStateOf(ProfileRefreshRequest()) }
    val routeRefreshRequestState = remember { mutableStateOf(ProfileRefreshRequest()) }
    val contentRefreshRequestState = remember { mutableStateOf(ProfileRefreshRequest()) }

    // Route and content results live in separate states, so switching primary tabs keeps the other
    // list until its own load replaces it.
    val routeItems = remember { mutableStateOf<List<MyTravelRouteListItem>>(emptyList()) }
    val contentItems = remember { mutableStateOf<List<PublicContentPreview>>(emptyList()) }
    val isListLoading = remember { mutableStateOf(false) }
    val listFailure = remember { mutableStateOf<AppLoadFailure?>(null) }

    // The shell asks for the order center through a nonce; it is consumed once and reset.
    LaunchedEffect(orderCenterRequestNonce) {
        // A zero nonce means no request, so the effect does nothing then, including after the
        // shell resets it. Each new non-zero value opens the center again.
        if (orderCenterRequestNonce != 0L) {
            orderDestinationState.value = OrderDestination.Center
            onOrderCenterRequestConsumed()
        }
    }

    // Keyed on login and on the profile request, so it runs on entry, after login, and whenever
    // the start observer bumps the nonce.
    LaunchedEffect(isLoggedIn, profileRefreshRequestState.value) {
        if (!isLoggedIn) return@LaunchedEffect
        // Only a bumped request forces a refresh; the first run passes false.
        val forceRefresh = profileRefreshRequestState.value.nonce > 0
        // A failure is ignored and the previous profile stays shown.
        runCatching { profileRepository.getMyProfile(forceRefresh) }
            .onSuccess { profileDetailState.value = it }
        // Without a membership repository the summary stays at its default, and a null membership
        // result also resets it to the default.
        if (membershipRepository != null) {
            runCatching { membershipRepository.getCurrentMembership() }
                .onSuccess { membershipSummaryState.value = it ?: UserMembershipSummary() }
        }
    }
    // The unread dot follows the message summary, loaded on entry and again on every resume.
    val messageSummaryNonce = remember { mutableStateOf(0) }
    // Restarted by the resume observer through messageSummaryNonce; a failure leaves the last
    // summary in place.
    LaunchedEffect(isLoggedIn, messageSummaryNonce.value) {
        if (!isLoggedIn || messageRepository == null) return@LaunchedEffect
        runCatching { messageRepository.getSummary() }
            .onSuccess { messageSummaryState.value = it }
    }

    val primaryTab = primaryTabState.value
    val secondaryTab = secondaryTabState.value
    // Only the active primary tab's request is a key, so bumping the other tab's request leaves
    // this list alone until that tab is shown.
    val listRequest = if (primaryTab == ProfilePrimaryTab.Route) routeRefreshRequestState.value else contentRefreshRequestState.value
    // Any change of login, tab or request cancels the running load and starts a new one.
    LaunchedEffect(isLoggedIn, primaryTab, secondaryTab, listRequest) {
        if (!isLoggedIn) return@LaunchedEffect
        isListLoading.value = true
        listFailure.value = null
        val forceRefresh = listRequest.nonce > 0
        runCatching {
            // The Route tab fetches owned or favourite routes. The Content tab fetches owned or
            // favourite contents and maps them to previews.
            if (primaryTab == ProfilePrimaryTab.Route) {
                routeItems.value = when (secondaryTab) {
                    ProfileSecondaryTab.Mine -> routeRepository.getMyTravelRoutes(forceRefresh = forceRefresh)
                    ProfileSecondaryTab.Favorite -> routeRepository.getMyFavoriteTravelRoutes(forceRefresh = forceRefresh)
                }.items
            } else {
                contentItems.value = when (secondaryTab) {
                    // Previews from the Mine tab carry an Owned source built from each item's id,
                    // while favourites use the default source.
                    ProfileSecondaryTab.Mine -> contentRepository.getMyCmsContents(forceRefresh = forceRefresh).items
                        .map { it.toPublicContentPreview(ContentDetailSource.Owned(it.id)) }
                    ProfileSecondaryTab.Favorite -> contentRepository.getMyFavoriteCmsContents(forceRefresh = forceRefresh).items
                        .map { it.toPublicContentPreview() }
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Errors other than cancellation are classified, falling back to LoadFailed when the
            // classifier returns null.
            listFailure.value = AppLoadFailureClassifier.classify(error) ?: AppLoadFailure.LoadFailed
        }
        // A rethrown cancellation skips this line, which is why each run sets the loading and
        // failure flags again at its start.
        isListLoading.value = false
    }

    val isRouteTab = primaryTab == ProfilePrimaryTab.Route
    // The inactive list is replaced by an empty one, so the decision and the content below see
    // only the active tab.
    val activeRouteItems = if (isRouteTab) routeItems.value else emptyList()
    val activeContentItems = if (isRouteTab) emptyList() else contentItems.value
    val failure = listFailure.value
    // isFiltered is always false here, and loginRequired follows isLoggedIn.
    val pageStateDecision = resolveTriptzPageStateDecision(
        hasContent = if (isRouteTab) activeRouteItems.isNotEmpty() else activeContentItems.isNotEmpty(),
        isInitialLoading = isListLoading.value,
        failure = failure,
        isFiltered = false,
        naturalEmptyKind = when {
            // Favorite is checked first, so Route with Favorite gives FavoritesEmpty; only Route
            // with Mine gives RouteEmpty.
            secondaryTab == ProfileSecondaryTab.Favorite -> TriptzStateKind.FavoritesEmpty
            isRouteTab -> TriptzStateKind.RouteEmpty
            else -> TriptzStateKind.ContentEmpty
        },
        loginRequired = !isLoggedIn,
    )
    // Yields tags such as "profile-route-error" and "profile-content-retry" for the error and
    // retry controls.
    val listTagPrefix = if (isRouteTab) "profile-route" else "profile-content"

    // Lifecycle: the unread dot is refreshed whenever the screen comes back, and a stale profile is
    // reloaded on start.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observers are registered once per lifecycle owner, so they read login through this
    // holder to see its current value rather than the one at registration.
    val currentIsLoggedIn = rememberUpdatedState(isLoggedIn)
    // Re-registers only when the lifecycle owner changes. The value built from owner and observer
    // is the DisposableEffectResult this block must return.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && currentIsLoggedIn.value) {
                // Incrementing restarts the summary effect above; resumes while logged out are
                // ignored.
                messageSummaryNonce.value++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ProfileScreenUnreadDotObserverDisposal(lifecycleOwner, observer)
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START && currentIsLoggedIn.value && !profileRepository.isMyProfileFresh()) {
                val request = profileRefreshRequestState.value
                profileRefreshRequestState.value = request.copy(nonce = request.nonce + 1)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ProfileScreenStaleProfileObserverDisposal(lifecycleOwner, observer)
    }

    // Every page-sized layer counts here; the logout and customer-service dialogs are not part of
    // this flag.
    val overlayPresented = showsSettingsDrawer.value || showsProfileEditor.value || showsFeedbackScreen.value ||
        presentedDocument.value != null || openedContentState.value != null ||
        openedOwnedRouteState.value != null || openedFavoriteRouteState.value != null ||
        orderDestinationState.value != null || membershipDestinationState.value != null ||
        showsAccountDeletion.value || showsBlockedUsers.value || guideApplicationDestinationState.value != null ||
        guideBuyerDestinationState.value != null
    // Keyed on the Boolean, so the shell hears only of changes and not of every recomposition.
    LaunchedEffect(overlayPresented) { onChromeOverlayPresentedChange(overlayPresented) }

    // System back closes the topmost layer first; with none open the shell handles it.
    DisposableEffect(onBusinessBackHandlerChanged) {
        // The handler returns true when it closed something and false to leave back handling to
        // the shell. Only the layers passed to closeTopLayer are closed through it.
        onBusinessBackHandlerChanged {
            closeTopLayer(
                presentedDocument, showsFeedbackScreen, showsProfileEditor, openedContentState,
                showsLogoutConfirmation, showsCustomerServiceDialog, showsSettingsDrawer,
            )
        }
        ProfileScreenBackHandlerDisposal(onBusinessBackHandlerChanged)
    }

    Box(modifier = Modifier.fillMaxSize().testTag("profile-screen")) {
        // Built from the page state and invoked with this BoxScope. As the first child, it is
        // drawn beneath every layer that follows.
        ProfileScreenProfileScreenClosure20x16x2(
            bottomContentPadding,
            fixturesEnabled,
            membershipRepository,
            isLoggedIn,
            onOpenMessageCenter,
            onLoginRequired,
            orderDestinationState,
            guideApplicationDestinationState,
            guideBuyerDestinationState,
            fixturesEnabled && !isLoggedIn,
            pageStateDecision,
            failure?.toSafeUserMessage() ?: "",
            "$listTagPrefix-error",
            "$listTagPrefix-retry",
            activeRouteItems,
            onOpenRouteEditor,
            activeContentItems,
            profileDetailState,
            membershipSummaryState,
            messageSummaryState,
            showsSettingsDrawer,
            membershipDestinationState,
            primaryTabState,
            secondaryTabState,
            openedOwnedRouteState,
            openedFavoriteRouteState,
            profileRefreshRequestState,
            routeRefreshRequestState,
            contentRefreshRequestState,
            openedContentState,
        )(this)

        // The drawer animates in over the page and stays in composition while its exit animation
        // runs.
        AnimatedVisibility(visible = showsSettingsDrawer.value) {
            ProfileScreenProfileScreenClosure20x20(
                showsProfileEditor,
                complianceConfig,
                profileDetailState,
                showsSettingsDrawer,
                presentedDocument,
                showsFeedbackScreen,
                showsCustomerServiceDialog,
                showsAccountDeletion,
                showsBlockedUsers,
                showsLogoutConfirmation,
            )(this)
        }

        // Animated the same way and drawn after the drawer, so feedback sits above it.
        AnimatedVisibility(visible = showsFeedbackScreen.value) {
            ProfileScreenProfileScreenClosure20x23(feedbackRepository, showsFeedbackScreen)(this)
        }

        // Every destination change is stored, and null closes the flow.
        guideApplicationDestinationState.value?.let { destination ->
            GuideApplicationFlow(
                guideRepository = guideRepository,
                regionRepository = regionRepository,
                destination = destination,
                onDestinationChange = { guideApplicationDestinationState.value = it },
                onOpenChat = { onOpenMessageCenter(null, it) },
            )
        }

        // Only a change to null is stored, closing the flow. Other destinations are not written
        // back; the flow gets the stored one as initialDestination.
        guideBuyerDestinationState.value?.let { destination ->
            GuideBuyerBookingsFlow(
                repository = guideRepository,
                initialDestination = destination,
                onDestinationChange = { if (it == null) guideBuyerDestinationState.value = null },
                onOpenChat = { onOpenMessageCenter(null, it) },
            )
        }

        // A save writes the returned profile straight into the header state and closes the editor,
        // so no refresh request is needed.
        if (showsProfileEditor.value) {
            ProfileEditorScreen(
                profileRepository = profileRepository,
                onBack = { showsProfileEditor.value = false },
                onSaved = { saved ->
                    profileDetailState.value = saved
                    showsProfileEditor.value = false
                },
            )
        }

        // Drawn after the editor and guide flows, so content detail covers them; back clears it.
        openedContentState.value?.let { opened ->
            PublicContentDetailScreen(
                content = opened,
                homeRepository = homeRepository,
                contentRepository = contentRepository,
                tripRepository = tripRepository,
                isLoggedIn = isLoggedIn,
                onLoginRequired = onLoginRequired,
                onBack = { openedContentState.value = null },
            )
        }

        // A route card opens its detail; the own route with its editor, as from Home.
        (openedOwnedRouteState.value ?: openedFavoriteRouteState.value)?.let { opened ->
            RouteDetailScreen(
                route = opened,
                routeRepository = routeRepository,
                homeRepository = homeRepository,
                regionRepository = regionRepository,
                safetyRepository = safetyRepository,
                tripRepository = tripRepository,
                isLoggedIn = isLoggedIn,
                onLoginRequired = onLoginRequired,
                onBack = {
                    openedOwnedRouteState.value = null
                    openedFavoriteRouteState.value = null
                },
            )
        }

        // Choosing renewal sets the membership destination without closing orders, so the order
        // flow stays underneath the membership flow drawn later in the Box.
        orderDestinationState.value?.let { initial ->
            OrderFlow(
                orderRepository = orderRepository,
                paymentRepository = paymentRepository,
                guideRepository = guideRepository,
                onBack = { orderDestinationState.value = null },
                onFindGuide = {
                    orderDestinationState.value = null
                    onOpenGuide()
                },
                onRenewMembership = { membershipDestinationState.value = MembershipDestination.Browse },
                initialDestination = initial,
                onOpenChat = { onOpenMessageCenter(null, it) },
            )
        }

        // Without a membership repository the destination can still be set, but nothing is drawn
        // for it.
        if (membershipRepository != null) {
            // onBackToOrders swaps the membership flow for the order center in one step.
            membershipDestinationState.value?.let { initial ->
                MembershipFlow(
                    membershipRepository = membershipRepository,
                    paymentRepository = paymentRepository,
                    onBack = { membershipDestinationState.value = null },
                    onBackToOrders = {
                        membershipDestinationState.value = null
                        orderDestinationState.value = OrderDestination.Center
                    },
                    initialDestination = initial,
                )
            }
        }

        // The deletion notice opens as a document, which is drawn later and so appears above this
        // screen. After a deletion the screen closes and then onLogout runs.
        if (showsAccountDeletion.value) {
            AccountDeletionScreen(
                repository = safetyRepository,
                onDismiss = { showsAccountDeletion.value = false },
                onOpenNotice = { presentedDocument.value = AppDocumentLink.AccountDeletion },
                onDeleted = {
                    showsAccountDeletion.value = false
                    onLogout()
                },
            )
        }

        if (showsBlockedUsers.value) {
            BlockedUsersScreen(repository = safetyRepository, onDismiss = { showsBlockedUsers.value = false })
        }

        // Drawn last in the Box, so a document covers every other page layer.
        presentedDocument.value?.let { document ->
            AppDocumentWebViewSheet(
                document = document,
                onDismiss = { presentedDocument.value = null },
                repository = appDocumentRepository,
            )
        }
    }

    // The dialogs sit outside the Box and open in their own windows above everything.
    if (showsCustomerServiceDialog.value) {
        CustomerServiceContactDialog(onDismiss = { showsCustomerServiceDialog.value = false })
    }

    // Confirming closes both the dialog and the drawer before onLogout, so neither is left open.
    if (showsLogoutConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showsLogoutConfirmation.value = false },
            title = { Text("退出登录") },
            text = { Text("退出后需要重新登录才能查看行程、消息和订单。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showsLogoutConfirmation.value = false
                        showsSettingsDrawer.value = false
                        onLogout()
                    },
                    modifier = Modifier.testTag("profile-logout-confirm"),
                ) { Text("退出登录") }
            },
            dismissButton = {
                TextButton(onClick = { showsLogoutConfirmation.value = false }) { Text("取消") }
            },
        )
    }
}

/**
 * Closes the topmost open layer and reports whether one was open.
 */
private fun closeTopLayer(
    presentedDocument: MutableState<AppDocumentLink?>,
    showsFeedbackScreen: MutableState<Boolean>,
    showsProfileEditor: MutableState<Boolean>,
    openedContentState: MutableState<PublicContentPreview?>,
    showsLogoutConfirmation: MutableState<Boolean>,
    showsCustomerServiceDialog: MutableState<Boolean>,
    showsSettingsDrawer: MutableState<Boolean>,
): Boolean {
    // The branch order sets priority. With a document open over the drawer, the first back closes
    // the document, the second closes the drawer, and a third returns false.
    when {
        presentedDocument.value != null -> presentedDocument.value = null
        showsFeedbackScreen.value -> showsFeedbackScreen.value = false
        showsProfileEditor.value -> showsProfileEditor.value = false
        openedContentState.value != null -> openedContentState.value = null
        showsLogoutConfirmation.value -> showsLogoutConfirmation.value = false
        showsCustomerServiceDialog.value -> showsCustomerServiceDialog.value = false
        showsSettingsDrawer.value -> showsSettingsDrawer.value = false
        else -> return false
    }
    // Reached only after one branch has closed a layer.
    return true
}
