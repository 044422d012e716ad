/*
 * Checks the clipboard for a trip invite code, builds a placeholder route for the editor, maps UI
 * test screens to each feature's initial destination, and answers small context queries. The
 * invite path starts at scheduleClipboardInviteCheck, which waits briefly and then runs
 * checkClipboardInvite in the same scope. That function reads the first clip item and lets
 * TripInviteClipboardGate accept or reject it. An accepted code is recorded in
 * pendingInviteShareCode, and the trip name is then fetched in a child coroutine.
 * pendingInviteShareCode is shared between the prompt and that lookup, and the lookup compares
 * against it to discard answers for a code that is no longer pending.
 */
package com.talnovik.triptz.ui.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.talnovik.triptz.feature.guide.GuideInitialDestination
import com.talnovik.triptz.feature.home.HomeInitialDestination
import com.talnovik.triptz.feature.profile.ProfileInitialDestination
import com.talnovik.triptz.feature.route.RouteDayPreview
import com.talnovik.triptz.feature.route.RouteEditorInitialDestination
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.feature.trip.TripInitialDestination
import com.talnovik.triptz.feature.trip.TripInviteClipboardGate
import com.talnovik.triptz.feature.trip.TripRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Reads a trip invite share code from the clipboard and loads the trip name for the invite prompt.
private fun checkClipboardInvite(
    isLoggedIn: Boolean,
    context: Context,
    inviteClipboardGate: TripInviteClipboardGate,
    scope: CoroutineScope,
    tripJoinShareCode: MutableState<String?>,
    pendingInviteShareCode: MutableState<String?>,
    pendingInviteTripName: MutableState<String?>,
    tripRepository: TripRepository?
) {
    // Invite prompts are only offered to signed-in users, so the clipboard is not read at all
    // otherwise.
    if (!isLoggedIn) return

    // A missing clipboard service ends the check quietly.
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    // primaryClip may be null, for example when the clipboard is empty, and that null then flows
    // through as null text.
    val clipData = clipboardManager.primaryClip
    // Only the first clip item is read; an empty clip or one that cannot be coerced to text gives
    // null, which is still passed on to the gate.
    val text = clipData
        ?.takeIf { clip -> clip.itemCount > 0 }
        ?.getItemAt(0)
        ?.coerceToText(context)
        ?.toString()
    // Without a clip description the timestamp falls back to 0, and the gate receives that value
    // as the change time.
    val clipTimestampMillis = clipboardManager.primaryClipDescription?.timestamp ?: 0L

    // The gate decides whether the text holds an invite code and whether this clipboard change was
    // already consumed; a null result ends the check.
    val shareCode = inviteClipboardGate.consumeExternalInviteShareCode(
        text = text,
        timestamp = clipTimestampMillis
    ) ?: return

    // Skips a code that is already being joined or already prompted, so repeated clipboard checks
    // never restart the prompt or its name lookup.
    if (shareCode != tripJoinShareCode.value && shareCode != pendingInviteShareCode.value) {
        // The code is recorded before the lookup starts, so a repeated clipboard check with the
        // same code fails the comparison above and does nothing.
        pendingInviteShareCode.value = shareCode
        // Clearing the name keeps the previous invite's trip name from showing beside the new
        // code.
        pendingInviteTripName.value = null
        // The trip name loads asynchronously; the prompt can show with a null name until the
        // lookup finishes.
        scope.launch {
            // Any failure or a null repository yields a null preview, which leaves the name unset
            // instead of surfacing an error.
            val preview = runCatching { tripRepository?.getOpenTripShare(shareCode) }.getOrNull()
            // A newer share code may have replaced the pending one while the lookup ran; only the
            // result for the code still pending is applied, so a slow earlier response cannot
            // overwrite the name.
            if (preview != null && shareCode == pendingInviteShareCode.value) {
                // Only the name is written here; the pending code itself is never cleared by this
                // lookup.
                pendingInviteTripName.value = preview.name
            }
        }
    }
}

// Runs the clipboard invite check after a short delay.
internal fun scheduleClipboardInviteCheck(
    scope: CoroutineScope,
    isLoggedIn: Boolean,
    context: Context,
    inviteClipboardGate: TripInviteClipboardGate,
    tripJoinShareCode: MutableState<String?>,
    pendingInviteShareCode: MutableState<String?>,
    pendingInviteTripName: MutableState<String?>,
    tripRepository: TripRepository?
) {
    // The check runs as a child of scope, so cancelling that scope during the wait drops the check
    // before the clipboard is read.
    scope.launch {
        // Waits 250 ms before reading the clipboard instead of reading it at once.
        delay(250)
        // The same scope is passed on so the trip name lookup runs in it as well.
        checkClipboardInvite(
            isLoggedIn = isLoggedIn,
            context = context,
            inviteClipboardGate = inviteClipboardGate,
            scope = scope,
            tripJoinShareCode = tripJoinShareCode,
            pendingInviteShareCode = pendingInviteShareCode,
            pendingInviteTripName = pendingInviteTripName,
            tripRepository = tripRepository
        )
    }
}

/**
 * Builds a minimal RoutePreview for the given id, with empty texts and tags, fixed cover colours
 * and isOwner true. It has a single day whose id appends -day-1, so routeId r7 gives the day id
 * r7-day-1.
 */
internal fun routeEditorPlaceholder(routeId: String): RoutePreview =
    RoutePreview(
        id = routeId,
        title = "路线编辑",
        subtitle = "",
        regionName = "",
        description = "",
        daysText = "",
        locationText = "暂无路线地点",
        distanceText = "",
        savedText = "",
        ratingText = "",
        tags = emptyList(),
        days = listOf(
            RouteDayPreview(
                id = "$routeId-day-1",
                label = "Day 1",
                time = "",
            ),
        ),
        coverStart = Color(0xFFE8F5EF),
        coverEnd = Color(0xFFD7EFE3),
        tall = false,
        isOwner = true,
    )

/**
 * Maps test screens onto the home feature's start destination; screens belonging to other features
 * map to null.
 */
internal fun AndroidUiTestScreen.toHomeInitialDestination(): HomeInitialDestination? =
    when (this) {
        AndroidUiTestScreen.RouteOverview -> HomeInitialDestination.RouteOverview
        AndroidUiTestScreen.RoutePlanning -> HomeInitialDestination.RoutePlanning
        AndroidUiTestScreen.RoutePlanningPublic -> HomeInitialDestination.RoutePlanningPublic
        AndroidUiTestScreen.PgcDetail -> HomeInitialDestination.PgcDetail
        AndroidUiTestScreen.UgcDetail -> HomeInitialDestination.UgcDetail
        else -> null
    }

/**
 * Maps guide test screens onto the guide feature's destinations. GuideDetailQuote opens
 * BookingQuote, and every screen not listed gives null.
 */
internal fun AndroidUiTestScreen.toGuideInitialDestination(): GuideInitialDestination? =
    when (this) {
        AndroidUiTestScreen.GuidePublic -> GuideInitialDestination.Public
        AndroidUiTestScreen.GuideDetail -> GuideInitialDestination.Detail
        AndroidUiTestScreen.GuideDetailQuote -> GuideInitialDestination.BookingQuote
        AndroidUiTestScreen.GuideConversation -> GuideInitialDestination.Conversation
        AndroidUiTestScreen.GuideBookingResult -> GuideInitialDestination.BookingResult
        else -> null
    }

/**
 * Maps the guide-centre, guide-application, buyer-booking, wallet, fulfillment and order test
 * screens onto the profile feature, which is where all of them open. Unlisted screens give null.
 */
internal fun AndroidUiTestScreen.toProfileInitialDestination(): ProfileInitialDestination? =
    when (this) {
        AndroidUiTestScreen.GuideBuyerBookings -> ProfileInitialDestination.GuideBuyerBookings
        AndroidUiTestScreen.GuideBuyerBookingDetail -> ProfileInitialDestination.GuideBuyerBookingDetail
        AndroidUiTestScreen.ProfileEditor -> ProfileInitialDestination.ProfileEditor
        AndroidUiTestScreen.GuideApplicationForm -> ProfileInitialDestination.GuideApplicationForm
        AndroidUiTestScreen.GuideApplicationStatus -> ProfileInitialDestination.GuideApplicationStatus
        AndroidUiTestScreen.GuideApplicationRejectedStatus -> ProfileInitialDestination.GuideApplicationRejectedStatus
        AndroidUiTestScreen.GuideApplicationApprovedStatus -> ProfileInitialDestination.GuideApplicationApprovedStatus
        AndroidUiTestScreen.GuideCenterEntry -> ProfileInitialDestination.GuideCenterEntry
        AndroidUiTestScreen.GuideWorkbench -> ProfileInitialDestination.GuideWorkbench
        AndroidUiTestScreen.GuideCenterProfile -> ProfileInitialDestination.GuideCenterProfile
        AndroidUiTestScreen.GuideCenterQualifications -> ProfileInitialDestination.GuideCenterQualifications
        AndroidUiTestScreen.GuideCenterPackages -> ProfileInitialDestination.GuideCenterPackages
        AndroidUiTestScreen.GuideCenterCalendar -> ProfileInitialDestination.GuideCenterCalendar
        AndroidUiTestScreen.GuideCenterEarnings -> ProfileInitialDestination.GuideCenterEarnings
        AndroidUiTestScreen.GuideCenterBookings -> ProfileInitialDestination.GuideCenterBookings
        AndroidUiTestScreen.GuideWallet -> ProfileInitialDestination.GuideWallet
        AndroidUiTestScreen.GuideFulfillment -> ProfileInitialDestination.GuideFulfillment
        AndroidUiTestScreen.OrderCenter -> ProfileInitialDestination.OrderCenter
        AndroidUiTestScreen.OrderCenterEmpty -> ProfileInitialDestination.OrderCenterEmpty
        AndroidUiTestScreen.OrderGuidePendingDetail -> ProfileInitialDestination.OrderGuidePendingDetail
        AndroidUiTestScreen.OrderGuideActiveDetail -> ProfileInitialDestination.OrderGuideActiveDetail
        AndroidUiTestScreen.OrderMembershipPending -> ProfileInitialDestination.OrderMembershipPending
        AndroidUiTestScreen.OrderMembershipActive -> ProfileInitialDestination.OrderMembershipActive
        AndroidUiTestScreen.OrderCashier -> ProfileInitialDestination.OrderCashier
        AndroidUiTestScreen.OrderPaymentSuccess -> ProfileInitialDestination.OrderPaymentSuccess
        AndroidUiTestScreen.OrderPaymentProcessing -> ProfileInitialDestination.OrderPaymentProcessing
        else -> null
    }

/**
 * Maps each trip test screen onto the trip destination with the matching name, for example
 * TripSuppliesCreate to SuppliesCreate. Other screens give null.
 */
internal fun AndroidUiTestScreen.toTripInitialDestination(): TripInitialDestination? =
    when (this) {
        AndroidUiTestScreen.TripEmpty -> TripInitialDestination.Empty
        AndroidUiTestScreen.TripWorkbench -> TripInitialDestination.Workbench
        AndroidUiTestScreen.TripArchivedWorkbench -> TripInitialDestination.ArchivedWorkbench
        AndroidUiTestScreen.TripBudget -> TripInitialDestination.Budget
        AndroidUiTestScreen.TripBills -> TripInitialDestination.Bills
        AndroidUiTestScreen.TripComments -> TripInitialDestination.Comments
        AndroidUiTestScreen.TripItinerary -> TripInitialDestination.Itinerary
        AndroidUiTestScreen.TripMembers -> TripInitialDestination.Members
        AndroidUiTestScreen.TripPublicInvite -> TripInitialDestination.PublicInvite
        AndroidUiTestScreen.TripReference -> TripInitialDestination.Reference
        AndroidUiTestScreen.TripSettlement -> TripInitialDestination.Settlement
        AndroidUiTestScreen.TripSupplies -> TripInitialDestination.Supplies
        AndroidUiTestScreen.TripSuppliesCreate -> TripInitialDestination.SuppliesCreate
        else -> null
    }

/**
 * Maps route editor test screens onto the editor's starting tab, and gives null for any other
 * screen.
 */
internal fun AndroidUiTestScreen.toRouteEditorInitialDestination(): RouteEditorInitialDestination? =
    when (this) {
        // Both the plain editor screen and its overview screen open on the overview tab.
        AndroidUiTestScreen.RouteEditor,
        AndroidUiTestScreen.RouteEditorOverview -> RouteEditorInitialDestination.Overview

        AndroidUiTestScreen.RouteEditorPlanning -> RouteEditorInitialDestination.Planning
        AndroidUiTestScreen.RouteEditorPlanningDraft -> RouteEditorInitialDestination.PlanningDraft
        AndroidUiTestScreen.RouteLocationPicker -> RouteEditorInitialDestination.LocationPicker
        else -> null
    }

/**
 * Unwraps ContextWrapper layers until an Activity is found; a context chain with no Activity gives
 * null.
 */
internal fun Context.findActivity(): Activity? {
    // The search starts at the receiver itself, so calling this on an Activity returns that
    // Activity at once.
    var current = this
    while (current is ContextWrapper) {
        // An Activity is itself a ContextWrapper, so this check has to come before unwrapping, or
        // the activity would be stepped past.
        if (current is Activity) return current
        current = current.baseContext
    }
    // Reached when unwrapping ends at a context that is not a ContextWrapper.
    return null
}

/**
 * Reports whether an explanation for fine location access should come before the permission
 * request.
 */
internal fun defaultShouldShowLocationPermissionRationale(context: Context): Boolean {
    // Without an Activity the rationale cannot be queried, so it defaults to true and the
    // explanation is shown.
    val activity = context.findActivity() ?: return true
    // The platform returns false both before the first request and after the user has chosen not
    // to be asked again. A false result alone therefore does not tell those two cases apart.
    return ActivityCompat.shouldShowRequestPermissionRationale(
        activity,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )
}

/**
 * Reports whether the app's notifications are enabled for the user.
 */
internal fun Context.arePushNotificationsEnabled(): Boolean =
    NotificationManagerCompat.from(this).areNotificationsEnabled()
