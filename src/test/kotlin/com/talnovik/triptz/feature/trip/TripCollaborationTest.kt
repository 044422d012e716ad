/*
 * Runs trip collaboration end to end against a BackendStub server started for each test instance.
 * The setup class installs AndroidKeyStoreStandIn, points AppContainer at the server's base URL
 * through a system property and builds one container, whose repositories every test shares. Its
 * helpers sign a phone number in and create the owner's trip. Because all calls go through that
 * one container, signing in with another phone number changes whose session the later repository
 * calls and screens use. Tests render a single trip screen and then confirm the outcome both on
 * screen and by reading the repository directly.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Joining a shared trip, reviewing the request and talking in the comments, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class TripCollaborationSetup {
    /**
     * Compose work runs on a StandardTestDispatcher, so UI effects only advance while the rule
     * idles or waits; this is why the tests poll with waitUntil instead of asserting straight
     * after an action.
     */
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    protected val backend = BackendStub(log = {}).start()
    /**
     * The key store shim and the base URL property are put in place before AppContainer is
     * constructed, and the server has already started, so its baseUrl exists by then.
     */
    protected val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }
    /**
     * A getter, so every use reaches the repository of the one shared container.
     */
    protected val trips get() = container.tripRepository

    @After
    fun stop() {
        backend.close()
        // Clearing the property stops a later test class in the same JVM from picking up this
        // server's address.
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Runs the full SMS login: it requests a code, reads that code back from the server with
     * lastSmsCode, accepts every required consent revision and stores the tokens. The !! fails the
     * test if no code was recorded for the phone.
     */
    protected fun signIn(phone: String) = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
    }

    /** Signs in the owner and creates a trip; returns it as the list shows it. */
    protected fun ownerTrip(joinPolicy: Int): TripSummary = runBlocking {
        signIn("13800000001")
        trips.createMyTrip(CreateTravelTripRequest(name = "川西小环线", startDate = "2026-05-18", endDate = "2026-05-23", joinPolicy = joinPolicy))
        // Each test creates exactly one trip, so single() after a forced refresh picks the trip
        // just created and converts it to the summary the screens take.
        trips.getMyTrips(forceRefresh = true).items.single().toTripSummary()
    }
}

class TripCollaborationTest : TripCollaborationSetup() {
    @Test
    fun commentIsPostedToTheTrip() {
        // With joinPolicy 1 a second user joins without review, which is what
        // directJoinAndTheBackendRules relies on.
        val trip = ownerTrip(joinPolicy = 1)
        rule.setContent { TriptzTheme { TripCommentsScreen(trip, trips, onBack = {}) } }

        rule.onNodeWithTag("trip-comments-input").performTextInput("明天下雨就先去观景台")
        rule.onNodeWithTag("trip-comments-send").performClick()

        // The test waits for the text to appear on screen first; only after that is the backend
        // read, and it must hold exactly that one comment.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("明天下雨就先去观景台").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("明天下雨就先去观景台"), runBlocking { trips.getMyTripComments(trip.id) }.map { it.content })
    }

    @Test
    fun directJoinAndTheBackendRules() = runBlocking {
        val trip = ownerTrip(joinPolicy = 1)
        // Archived while still signed in as the owner; the join attempt below then runs as a
        // different user.
        trips.archiveMyTrip(trip.id)
        signIn("13800000003")
        // An archived trip can no longer be joined; an unknown code is not found.
        assertEquals("行程已归档，无法加入", runCatching { trips.joinMyTrip(trip.shareCode) }.exceptionOrNull()!!.toUserMessage("x"))
        assertEquals("邀请码无效或行程不存在", runCatching { trips.getOpenTripShare("NOPE99") }.exceptionOrNull()!!.toUserMessage("x"))
    }
}

/** In a class of its own: after the comments test the next test in the same JVM found Compose not idle. */
class TripJoinRequestTest : TripCollaborationSetup() {
    @Test
    fun requestToJoinIsApprovedByTheOwner() {
        // With joinPolicy 2 a joiner goes through a request that the owner reviews.
        val trip = ownerTrip(joinPolicy = 2)
        // The joiner signs in first; the invite screen is built from the share code alone.
        signIn("13800000002")
        // Compose state, so setting it later swaps the rendered screen without a second
        // setContent.
        var asOwner by mutableStateOf(false)
        rule.setContent {
            TriptzTheme {
                if (asOwner) TripMembersScreen(trip, trips, onBack = {}, onOpenPublicInvite = {})
                else TripPublicInviteScreen(tripSummaryForShareCode(trip.shareCode), trips, onBack = {})
            }
        }

        // The apply label appears once the public share has loaded.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("申请加入").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("trip-public-invite-submit").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("已提交申请").fetchSemanticsNodes().isNotEmpty() }

        // Back as the owner, the members screen shows the request and approving it adds a member.
        signIn("13800000001")
        // Read through the repository as the owner to get the request id that the approve button's
        // tag carries.
        val request = runBlocking { trips.getMyTripJoinRequests(trip.id, forceRefresh = true) }.single()
        asOwner = true
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("trip-member-review-approve-${request.id}").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("trip-member-review-approve-${request.id}").performSemanticsAction(SemanticsActions.OnClick)

        // Polls the backend because the approval completes asynchronously; two members means the
        // owner plus the approved joiner.
        rule.waitUntil(10_000) { runBlocking { trips.getMyTripMembers(trip.id, forceRefresh = true) }.size == 2 }
        // After approval the request is still listed, now with status 2.
        assertEquals(2, runBlocking { trips.getMyTripJoinRequests(trip.id, forceRefresh = true) }.single().status)
    }
}
