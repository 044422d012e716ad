/*
 * Runs the trip feature's in-screen navigation. One remembered destination state picks which trip
 * sub-screen is shown, and each sub-screen's callbacks replace that state to move forward. Back
 * presses, the host's create-trip back interceptor and the sub-screens' onBack callbacks all go
 * through navigateBack, which works on the same state. Share codes and trip ids passed in from
 * outside become destinations, and the matching consumed callback is then invoked. The current
 * user's id and names come from the profile repository and are passed to the billing and
 * settlement screens.
 */
package com.talnovik.triptz.feature.trip

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.feature.content.PublicContentDetailScreen
import com.talnovik.triptz.feature.guide.GuideBuyerBookingDestination
import com.talnovik.triptz.feature.guide.GuideBuyerBookingsFlow
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.profile.ProfileRepository
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.route.RouteDetailScreen
import com.talnovik.triptz.feature.route.RouteDetailTab
import com.talnovik.triptz.feature.safety.SafetyRepository

/**
 * Every repository is nullable, and sub-screens receive them as they are. pendingJoinShareCode and
 * pendingOpenTripId act once per distinct value, and the host is told through the matching
 * consumed callback.
 */
@Composable
fun TripScreen(
    repository: TripRepository? = null,
    homeRepository: HomeRepository? = null,
    regionRepository: RegionRepository? = null,
    profileRepository: ProfileRepository? = null,
    safetyRepository: SafetyRepository? = null,
    guideRepository: GuideRepository? = null,
    initialDestination: TripInitialDestination? = null,
    pendingJoinShareCode: String? = null,
    onJoinShareCodeConsumed: () -> Unit = {},
    pendingOpenTripId: String? = null,
    onOpenTripConsumed: () -> Unit = {},
    onChromeOverlayChanged: (Boolean) -> Unit = {},
    onTabBarHiddenChanged: (Boolean) -> Unit = {},
    topContentPadding: Dp = 0.dp,
    acceptedInviteCodeCallback: (String, Long) -> Unit = { _, _ -> },
    onCreateTripBackInterceptorChange: (((() -> Boolean)?) -> Unit) = {},
) {
    // Keyed on initialDestination, so a new initial value from the caller rebuilds the state and
    // drops any navigation done inside the flow.
    val destinationState = remember(initialDestination) {
        mutableStateOf(initialDestination.toTripLocalDestination())
    }
    // The delegate and navigateBack(destinationState) read and write the same state object, so
    // assignments here and the back mapping always agree.
    var destination by destinationState
    // peekMyProfile seeds these without suspending. Each field is keyed on profileRepository, so a
    // different repository re-seeds all three.
    var currentUserId by remember(profileRepository) {
        mutableStateOf(profileRepository?.peekMyProfile()?.id)
    }
    var currentUserName by remember(profileRepository) {
        mutableStateOf(profileRepository?.peekMyProfile()?.userName)
    }
    var currentUserDisplayName by remember(profileRepository) {
        mutableStateOf(profileRepository?.peekMyProfile()?.displayName)
    }

    // Steps back one level in the trip flow, as TripScreen.2.kt's navigateBack maps each
    // destination to its parent.
    fun navigateBack() = navigateBack(destinationState)

    // Fetches only when a repository exists and the seeded id is null or blank, because orEmpty
    // turns null into blank. A failed fetch is caught by runCatching and leaves the seeded values
    // unchanged.
    LaunchedEffect(profileRepository) {
        if (profileRepository == null || currentUserId.orEmpty().isNotBlank()) return@LaunchedEffect
        runCatching { profileRepository.getMyProfile() }
            .onSuccess { profile ->
                currentUserId = profile.id
                currentUserName = profile.userName
                currentUserDisplayName = profile.displayName
            }
    }

    // Runs whenever the destination changes. Every screen other than List reports an overlay, and
    // the tab bar is un-hidden there, because only TripListScreen gets the callback that can hide
    // it.
    LaunchedEffect(destination) {
        onChromeOverlayChanged(destination != TripLocalDestination.List)
        if (destination != TripLocalDestination.List) {
            onTabBarHiddenChanged(false)
        }
    }

    // Null or blank codes do nothing. A non-blank code opens the public invite as if it came from
    // the list. Being keyed on the value, the same code does not fire again until it changes.
    LaunchedEffect(pendingJoinShareCode) {
        pendingJoinShareCode?.takeIf(String::isNotBlank)?.let { shareCode ->
            destination = TripLocalDestination.PublicInvite(
                trip = tripSummaryForShareCode(shareCode),
                fromList = true,
            )
            // Called after the destination is set, so the host can clear its pending code without
            // undoing the navigation.
            onJoinShareCodeConsumed()
        }
    }

    // Works like the share-code effect, except it opens the trip's workbench from a summary built
    // from the id alone.
    LaunchedEffect(pendingOpenTripId) {
        pendingOpenTripId?.takeIf(String::isNotBlank)?.let { tripId ->
            destination = TripLocalDestination.Workbench(tripSummaryForId(tripId))
            onOpenTripConsumed()
        }
    }

    // Disabled on List, so a back press at the root falls through to the host instead of being
    // swallowed.
    BackHandler(enabled = destination != TripLocalDestination.List, onBack = ::navigateBack)

    // Runs after every successful recomposition and hands the host a fresh interceptor each time.
    SideEffect {
        onCreateTripBackInterceptorChange {
            // The lambda reads the destination state when it is invoked, not when it is
            // registered. It returns true only when it handled the back press on a create or edit
            // screen, and false leaves handling to the host.
            if (destination is TripLocalDestination.CreateEdit) {
                navigateBack()
                true
            } else {
                false
            }
        }
    }
    // Keyed on Unit, so it is set up once. Its disposal, built by TripScreenBackHandlerDisposal
    // from the same registration callback, runs when TripScreen leaves composition.
    DisposableEffect(Unit) {
        TripScreenBackHandlerDisposal(onCreateTripBackInterceptorChange)
    }

    // Binding the destination to a val allows smart casts. It also means the callbacks below
    // capture the trip of the destination that was composed, not one read later.
    when (val current = destination) {
        // Trips are hidden only when the caller asked for the Empty initial destination. The
        // list's bottom padding reuses topContentPadding.
        TripLocalDestination.List -> TripListScreen(
            tripRepository = repository,
            hideTrips = initialDestination == TripInitialDestination.Empty,
            bottomContentPadding = topContentPadding,
            onTabBarHiddenChanged = onTabBarHiddenChanged,
            onCreate = { destination = TripLocalDestination.CreateEdit() },
            onOpenTrip = { destination = TripLocalDestination.Workbench(it) },
            onJoinByCode = { destination = TripLocalDestination.JoinByCode },
        )
        // A resolved code leads to the same PublicInvite destination as an external share code,
        // including fromList = true.
        TripLocalDestination.JoinByCode -> TripJoinByCodeScreen(
            onBack = ::navigateBack,
            onResolved = { shareCode ->
                destination = TripLocalDestination.PublicInvite(
                    trip = tripSummaryForShareCode(shareCode),
                    fromList = true,
                )
            },
        )
        is TripLocalDestination.PublicInvite -> TripPublicInviteScreen(
            trip = current.trip,
            repository = repository,
            onBack = ::navigateBack,
        )
        is TripLocalDestination.CreateEdit -> TripCreateEditScreen(
            trip = current.trip,
            tripRepository = repository,
            regionRepository = regionRepository,
            onBack = ::navigateBack,
            onSubmit = { saved -> destination = TripLocalDestination.Workbench(saved) },
        )
        is TripLocalDestination.Workbench -> TripWorkbenchScreen(
            repository = repository,
            trip = current.trip,
            onBack = ::navigateBack,
            onOpenEdit = { destination = TripLocalDestination.CreateEdit(current.trip) },
            onOpenBudget = { destination = TripLocalDestination.BudgetBilling(current.trip, initialBills = false) },
            onOpenBillingSummary = { destination = TripLocalDestination.BudgetBilling(current.trip, initialBills = true) },
            onOpenComments = { destination = TripLocalDestination.Comments(current.trip) },
            onOpenItinerary = { destination = TripLocalDestination.Itinerary(current.trip) },
            onOpenMembers = { destination = TripLocalDestination.Members(current.trip) },
            onTripUpdated = { destination = TripLocalDestination.Workbench(it) },
            onOpenReferenceCenter = { destination = TripLocalDestination.ReferenceCenter(current.trip) },
            onOpenReferenceContentDetail = { contentId ->
                destination = TripLocalDestination.ReferenceContentDetail(
                    trip = current.trip,
                    contentId = contentId,
                )
            },
            onOpenReferenceRouteDetail = { route ->
                destination = TripLocalDestination.ReferenceRouteDetail(
                    trip = current.trip,
                    route = route,
                )
            },
            onOpenSettlement = { destination = TripLocalDestination.Settlement(current.trip) },
            onOpenSupplies = { destination = TripLocalDestination.Supplies(current.trip) },
            onOpenRiskLog = { destination = TripLocalDestination.Workbench(it) },
            onBackToList = { destination = TripLocalDestination.List },
        )
        is TripLocalDestination.ReferenceCenter -> if (repository != null) TripReferenceCenterScreen(
            trip = current.trip,
            repository = repository,
            onOpenContentDetail = { contentId ->
                destination = TripLocalDestination.ReferenceContentDetail(
                    trip = current.trip,
                    contentId = contentId,
                )
            },
            onOpenRouteDetail = { route ->
                destination = TripLocalDestination.ReferenceRouteDetail(
                    trip = current.trip,
                    route = route,
                )
            },
            onOpenGuideBookingDetail = { booking ->
                destination = TripLocalDestination.ReferenceGuideBookingDetail(
                    trip = current.trip,
                    booking = booking,
                )
            },
            onBack = ::navigateBack,
        )
        is TripLocalDestination.ReferenceContentDetail -> {
            // The preview is built from the content id alone, and detail screens reached from the
            // workbench or the reference center use it the same way.
            val referencedContent = tripReferenceContentPreview(current.contentId)
            // With no home repository nothing is drawn for this destination, but the BackHandler
            // above still lets the user leave it. The same holds for the reference center when
            // repository is null.
            if (homeRepository != null) PublicContentDetailScreen(
                referencedContent,
                homeRepository,
                null,
                tripRepository = repository,
                fromTripReference = true,
                onAddToTrip = {},
                onBack = ::navigateBack,
            )
        }
        is TripLocalDestination.ReferenceRouteDetail -> RouteDetailScreen(
            current.route,
            null,
            null,
            regionRepository = regionRepository,
            safetyRepository = safetyRepository,
            initialTab = RouteDetailTab.Overview,
            onBack = ::navigateBack,
        )
        is TripLocalDestination.ReferenceGuideBookingDetail -> GuideBuyerBookingsFlow(
            guideRepository,
            initialDestination = GuideBuyerBookingDestination.Detail(current.booking),
            onDestinationChange = { nextDestination ->
                if (nextDestination == null || nextDestination == GuideBuyerBookingDestination.List) {
                    // When the guide flow moves to its own list or closes, this leaves the trip
                    // flow's guide detail instead of showing the guide booking list inside the
                    // trip screen.
                    navigateBack()
                }
            },
        )
        is TripLocalDestination.Supplies -> TripSuppliesScreen(
            trip = current.trip,
            repository = repository,
            initialShowCreateForm = current.initialShowCreateForm,
            onBack = ::navigateBack,
        )
        is TripLocalDestination.Settlement -> TripSettlementScreen(
            trip = current.trip,
            repository = repository,
            currentUserId = currentUserId,
            onBack = ::navigateBack,
        )
        is TripLocalDestination.BudgetBilling -> TripBudgetBillingScreen(
            trip = current.trip,
            initialBills = current.initialBills,
            repository = repository,
            currentUserId = currentUserId,
            currentUserName = currentUserName,
            currentUserDisplayName = currentUserDisplayName,
            onBack = ::navigateBack,
            onOpenSettlement = { destination = TripLocalDestination.Settlement(current.trip) },
        )
        is TripLocalDestination.Comments -> TripCommentsScreen(
            trip = current.trip,
            repository = repository,
            onBack = ::navigateBack,
        )
        is TripLocalDestination.Itinerary -> TripItineraryScreen(
            trip = current.trip,
            repository = repository,
            onBack = ::navigateBack,
        )
        is TripLocalDestination.Members -> TripMembersScreen(
            trip = current.trip,
            tripRepository = repository,
            onBack = ::navigateBack,
            onOpenPublicInvite = { destination = TripLocalDestination.PublicInvite(current.trip) },
            onCopyShareCode = acceptedInviteCodeCallback,
        )
    }
}
