/*
 * Renders the Trips destination. Inside a block keyed by session generation and user identity, a
 * signed-in user gets TripScreen, wired to the feature repositories. Pending join codes and trip
 * ids are passed in as their current values, and the matching consumed callbacks set those states
 * to null. Overlay and tab-bar changes are written back into shared MutableStates. The create-trip
 * back handler is registered in businessBackHandlers under AppTab.Trips.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import com.talnovik.triptz.core.auth.AuthSessionState
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.profile.ProfileRepository
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.trip.TripInviteClipboardGate
import com.talnovik.triptz.feature.trip.TripRepository
import com.talnovik.triptz.feature.trip.TripScreen
import com.talnovik.triptz.ui.navigation.AppTab

/**
 * All mutable state and the back-handler map come from the app shell that builds this object, and
 * this class only reads or writes them.
 */
internal class TriptzAppTriptzRootClosure25x1x1x1x2(
    private val isLoggedIn: Boolean,
    private val tripRepository: TripRepository,
    private val homeRepository: HomeRepository,
    private val regionRepository: RegionRepository,
    private val profileRepository: ProfileRepository,
    private val safetyRepository: SafetyRepository,
    private val guideRepository: GuideRepository,
    private val uiTestScreen: AndroidUiTestScreen?,
    private val topLevelContentBottomPadding: Dp,
    private val inviteClipboardGate: TripInviteClipboardGate,
    private val sessionState: State<AuthSessionState>,
    private val tripJoinShareCode: MutableState<String?>,
    private val tripOpenId: MutableState<String?>,
    private val isTripSecondaryPresented: MutableState<Boolean>,
    private val isTripTabBarHidden: MutableState<Boolean>,
    private val businessBackHandlers: SnapshotStateMap<AppTab, () -> Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    /**
     * Reading tripJoinShareCode.value and tripOpenId.value here subscribes this composition to
     * them, so a new pending code or id recomposes TripScreen with it.
     */
    @Composable
    override fun invoke(
        contentScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // Rebuild the trip screen whenever the signed-in session changes.
        key(sessionState.value.authGeneration,
            sessionState.value.userIdentity) {
            // When signed out, nothing is emitted for this tab.
            if (isLoggedIn) {
                // initialDestination is null unless a UI-test screen is set. An accepted invite
                // text is recorded in the clipboard gate with its acceptance time. Each
                // back-interceptor change replaces the Trips entry in the shared map.
                TripScreen(
                    repository = tripRepository,
                    homeRepository = homeRepository,
                    regionRepository = regionRepository,
                    profileRepository = profileRepository,
                    safetyRepository = safetyRepository,
                    guideRepository = guideRepository,
                    initialDestination = uiTestScreen?.toTripInitialDestination(),
                    pendingJoinShareCode = tripJoinShareCode.value,
                    onJoinShareCodeConsumed = { tripJoinShareCode.value = null },
                    pendingOpenTripId = tripOpenId.value,
                    onOpenTripConsumed = { tripOpenId.value = null },
                    onChromeOverlayChanged = { presented -> isTripSecondaryPresented.value = presented },
                    onTabBarHiddenChanged = { hidden -> isTripTabBarHidden.value = hidden },
                    topContentPadding = topLevelContentBottomPadding,
                    acceptedInviteCodeCallback = { text, acceptedAtMillis ->
                        inviteClipboardGate.markSelfCopiedInvite(text, acceptedAtMillis)
                    },
                    onCreateTripBackInterceptorChange = { handler -> businessBackHandlers.updateBusinessBackHandler(AppTab.Trips, handler) },
                )
            }
        }
    }
}
