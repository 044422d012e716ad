/*
 * Renders the scrolling body of the profile screen as content for a Box: a header, a shortcut row,
 * a pair of tab rows and a grid, in that order. Every piece of data and every MutableState holder
 * comes in through the constructor. Each click handler writes one of those holders, so the caller
 * reacts by observing the holders rather than by being called directly. The tab rows and the grid
 * read the same tab holders, so picking a tab recomposes the grid. Refresh works by raising nonce
 * counters in request holders that the caller watches.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.guide.GuideApplicationDestination
import com.talnovik.triptz.feature.guide.GuideBuyerBookingDestination
import com.talnovik.triptz.feature.home.toRoutePreview
import com.talnovik.triptz.feature.membership.MembershipDestination
import com.talnovik.triptz.feature.membership.MembershipRepository
import com.talnovik.triptz.feature.membership.UserMembershipSummary
import com.talnovik.triptz.feature.message.MessageCenterSummary
import com.talnovik.triptz.feature.order.OrderDestination
import com.talnovik.triptz.feature.route.MyTravelRouteListItem
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision

/**
 * Because it implements a composable function of BoxScope, an instance can be handed anywhere a
 * Box content lambda is expected, and its constructor values act as the captured variables.
 */
internal class ProfileScreenProfileScreenClosure20x16x2(
    val bottomContentPadding: Dp,
    val fixturesEnabled: Boolean,
    val membershipRepository: MembershipRepository?,
    val isLoggedIn: Boolean,
    val onOpenMessageCenter: (type: String?, routeId: String?) -> Unit,
    val onLoginRequired: () -> Unit,
    val orderDestinationState: MutableState<OrderDestination?>,
    val guideApplicationDestinationState: MutableState<GuideApplicationDestination?>,
    val guideBuyerDestinationState: MutableState<GuideBuyerBookingDestination?>,
    val useSamples: Boolean,
    val profilePageStateDecision: TriptzPageStateDecision,
    val activeErrorMessage: String,
    val activeErrorTestTag: String,
    val activeRetryTestTag: String,
    val activeRouteItems: List<MyTravelRouteListItem>,
    val onOpenRouteEditor: (routeId: String) -> Unit,
    val activeContentItems: List<PublicContentPreview>,
    val profileDetailState: MutableState<MyProfileDetail?>,
    val membershipSummaryState: MutableState<UserMembershipSummary>,
    val messageSummaryState: MutableState<MessageCenterSummary>,
    val showsSettingsDrawerState: MutableState<Boolean>,
    val membershipDestinationState: MutableState<MembershipDestination?>,
    val primaryTabState: MutableState<ProfilePrimaryTab>,
    val secondaryTabState: MutableState<ProfileSecondaryTab>,
    val openedOwnedRouteState: MutableState<RoutePreview?>,
    val openedFavoriteRouteState: MutableState<RoutePreview?>,
    val profileRefreshRequestState: MutableState<ProfileRefreshRequest>,
    val routeRefreshRequestState: MutableState<ProfileRefreshRequest>,
    val contentRefreshRequestState: MutableState<ProfileRefreshRequest>,
    val openedContentState: MutableState<PublicContentPreview?>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {

        // verticalScroll comes before padding, so the bottom padding sits inside the scrollable
        // content and the last item can scroll clear of that space.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    bottom = bottomContentPadding
                )
        ) {
            val profileDetail = profileDetailState.value
            val membershipSummary = membershipSummaryState.value
            // Fixture membership applies only when fixtures are enabled and no repository is
            // given. For example, fixturesEnabled true with a null repository gives true, and any
            // non-null repository gives false.
            val usesFixtureMembership = fixturesEnabled && membershipRepository == null
            val hasUnread = messageSummaryState.value.hasUnread
            // Keyed on isLoggedIn and both callbacks, so the lambda is rebuilt when login status
            // changes. Without the key, it would keep branching on the value captured at first
            // composition.
            val onMessageClick = remember(isLoggedIn, onOpenMessageCenter, onLoginRequired) {
                {
                    if (isLoggedIn) {
                        onOpenMessageCenter(null, null)
                    } else {
                        onLoginRequired()
                    }
                }
            }
            // The unkeyed remember keeps the first captured holder, so it depends on the same
            // MutableState instance being passed on every recomposition.
            val onSettingsClick = remember {
                {
                    showsSettingsDrawerState.value = true
                }
            }
            ProfileHeader(profileDetail, membershipSummary, usesFixtureMembership, hasUnread, onMessageClick, onSettingsClick)
            // This is a separate lambda from the header one, yet it has the same effect: both open
            // the settings drawer by setting the shared flag.
            val onShortcutSettingsClick = remember {
                {
                    showsSettingsDrawerState.value = true
                }
            }
            // Keyed on the holder itself, so a new holder instance produces a new lambda that
            // writes to it.
            val onOrdersClick = remember(orderDestinationState) {
                {
                    orderDestinationState.value = OrderDestination.Center
                }
            }
            // Unkeyed, like the settings lambdas, so it writes to whichever membership holder was
            // captured first.
            val onMembershipClick = remember {
                {
                    membershipDestinationState.value = MembershipDestination.Browse
                }
            }
            val onGuideApplicationClick = remember(guideApplicationDestinationState) {
                {
                    guideApplicationDestinationState.value = GuideApplicationDestination.Intro
                }
            }
            val onGuideBookingsClick = remember(guideBuyerDestinationState) {
                {
                    guideBuyerDestinationState.value = GuideBuyerBookingDestination.List
                }
            }
            ProfileShortcuts(
                onShortcutSettingsClick,
                onOrdersClick,
                onMembershipClick,
                onGuideApplicationClick,
                onGuideBookingsClick,
            )
            // Reading value here subscribes this composition to both tab holders, which is how a
            // tab change made by the callbacks below redraws the screen.
            val tabsPrimaryTab = primaryTabState.value
            val tabsSecondaryTab = secondaryTabState.value
            // Tab selection only stores the chosen tab. The redraw comes from the reads above, not
            // from this lambda.
            val onPrimaryTabSelected = remember {
                { tab: ProfilePrimaryTab ->
                    primaryTabState.value = tab
                }
            }
            val onSecondaryTabSelected = remember {
                { tab: ProfileSecondaryTab ->
                    secondaryTabState.value = tab
                }
            }
            ProfileTabs(
                tabsPrimaryTab,
                tabsSecondaryTab,
                onPrimaryTabSelected,
                onSecondaryTabSelected,
            )
            // The grid rereads the same holders, so in one composition it always receives the same
            // tabs that the tab rows showed.
            val gridPrimaryTab = primaryTabState.value
            val gridSecondaryTab = secondaryTabState.value
            // Own routes get isOwner set to true on the preview. Favorite routes below keep
            // whatever toRoutePreview produces, and each kind is written to its own opened-route
            // state.
            val onOwnedRouteClick = remember {
                { item: MyTravelRouteListItem ->
                    // Routes opened from the own list are marked as owned by the viewer.
                    openedOwnedRouteState.value = item.toRoutePreview().copy(isOwner = true)
                }
            }
            // Favorites pass the converted preview through unchanged and go to their own holder,
            // separate from owned routes.
            val onFavoriteRouteClick = remember {
                { item: MyTravelRouteListItem ->
                    openedFavoriteRouteState.value = item.toRoutePreview()
                }
            }
            // The primary tab is checked when the lambda runs, not when it was remembered, so a
            // refresh always targets the tab selected at tap time.
            val onRefresh = remember {
                {
                    // Reload the profile, then the list behind the selected primary tab.
                    val profileRequest = profileRefreshRequestState.value
                    // Copying with nonce + 1 yields a value that is never equal to the previous
                    // one, so observers see a change even when nothing else differs. For example,
                    // nonce 3 becomes 4 with the retry action marked visible.
                    profileRefreshRequestState.value = profileRequest.copy(
                        nonce = profileRequest.nonce + 1,
                        isRetryActionVisible = true,
                    )
                    // Only the Route tab refreshes routes, and every other primary tab falls
                    // through to the content request. So one tap increments exactly two of the
                    // three nonces: the profile one plus one list.
                    if (primaryTabState.value == ProfilePrimaryTab.Route) {
                        val routeRequest = routeRefreshRequestState.value
                        routeRefreshRequestState.value = routeRequest.copy(
                            nonce = routeRequest.nonce + 1,
                            isRetryActionVisible = true,
                        )
                    } else {
                        val contentRequest = contentRefreshRequestState.value
                        contentRefreshRequestState.value = contentRequest.copy(
                            nonce = contentRequest.nonce + 1,
                            isRetryActionVisible = true,
                        )
                    }
                }
            }
            // Opening content just stores the tapped preview. Showing it is left to whoever
            // observes openedContentState.
            val onContentClick = remember {
                { content: PublicContentPreview ->
                    openedContentState.value = content
                }
            }
            // The grid receives both the route and content lists together with the tab pair, which
            // leaves the choice of list to it. onOpenRouteEditor and onLoginRequired pass through
            // unwrapped, unlike the remembered lambdas.
            ProfileGrid(
                gridPrimaryTab,
                gridSecondaryTab,
                useSamples,
                profilePageStateDecision,
                activeErrorMessage,
                activeErrorTestTag,
                activeRetryTestTag,
                activeRouteItems,
                onOpenRouteEditor,
                onOwnedRouteClick,
                onFavoriteRouteClick,
                activeContentItems,
                onRefresh,
                onLoginRequired,
                onContentClick,
            )
        }
    }
}
