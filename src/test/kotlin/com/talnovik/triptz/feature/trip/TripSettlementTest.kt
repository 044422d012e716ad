/*
 * Exercises AA settlement of a trip's bills over HTTP against a BackendStub, using two real
 * accounts. tripWithBill signs in the owner and creates the trip, then signs in a friend who joins
 * by share code. It signs the owner back in before adding one bill, so each test starts with the
 * owner's session. One test drives TripSettlementScreen to generate a snapshot and confirm the
 * owner's line. The other checks the preview amounts for a ratio split and that confirming another
 * member's line is refused.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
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

/** AA settlement of a trip's bills: preview, snapshot, confirm and paid, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripSettlementTest {
    /**
     * Effects run on a StandardTestDispatcher, which queues work, so the UI test polls with
     * waitUntil instead of asserting at once.
     */
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val backend = BackendStub(log = {}).start()
    /**
     * The keystore and the base URL property are set before the AppContainer is built, and the
     * tests rely on the container using this stub's baseUrl.
     */
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }
    private val trips get() = container.tripRepository

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Logs in with the stub's last SMS code for the phone and all required consents, then marks
     * the session. Each call switches the container's active user and returns that user's id.
     */
    private fun signIn(phone: String): String = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        result.user.id
    }

    /** A two-member trip with one bill of [amount] paid by the owner and split by [splitMode]; returns the trip and both user ids. */
    private fun tripWithBill(amount: Double, splitMode: Int, participants: (String, String) -> List<CreateTravelTripExpenseParticipantRequest>?) = runBlocking {
        val owner = signIn("13800000001")
        trips.createMyTrip(CreateTravelTripRequest(name = "川西小环线", startDate = "2026-05-18", endDate = "2026-05-23", joinPolicy = 1))
        val trip = trips.getMyTrips(forceRefresh = true).items.single().toTripSummary()
        // The friend must be the signed-in user to join by share code; joining makes the trip a
        // two-member trip.
        val friend = signIn("13800000002")
        trips.joinMyTrip(trip.shareCode)
        // Signing the owner in again makes the owner the active session for the bill and for the
        // test that follows.
        signIn("13800000001")
        // The participants lambda receives the owner and friend ids, and a null result leaves the
        // participant list out of the request.
        trips.createMyTripExpenseBill(
            trip.id,
            CreateTravelTripExpenseBillRequest(
                occurredAtUtc = "2026-05-18T04:00:00Z", amount = amount, subjectCode = "food", paymentMethodCode = "wechat",
                payerUserId = owner, splitMode = splitMode, participants = participants(owner, friend),
            ),
        )
        // Tests destructure this result as trip, owner and friend.
        Triple(trip, owner, friend)
    }

    @Test
    fun snapshotIsGeneratedAndMyLineConfirmed() {
        // 300 split evenly between the two members.
        val (trip, owner, _) = tripWithBill(300.0, TravelTripBillSplitModes.Average) { _, _ -> null }
        rule.setContent { TriptzTheme { TripSettlementScreen(trip, trips, currentUserId = owner, onBack = {}) } }

        // The owner's preview line appearing shows the preview has loaded before generate is
        // tapped.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("trip-settlement-preview-line-$owner").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("trip-settlement-generate").performSemanticsAction(SemanticsActions.OnClick)

        // Once this trip's detail tag appears, the snapshot exists. The line id is then read from
        // the repository, because the confirm button's tag is keyed by line id.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("trip-settlement-detail-${trip.id}").fetchSemanticsNodes().isNotEmpty() }
        val line = runBlocking { trips.getMyTripSettlements(trip.id) }.single().lines.single { it.userId == owner }
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("trip-settlement-confirm-${line.id}").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("trip-settlement-confirm-${line.id}").performSemanticsAction(SemanticsActions.OnClick)

        // Success is read from the server with forceRefresh: the owner's line must report
        // isConfirmed.
        rule.waitUntil(10_000) {
            runBlocking { trips.getMyTripSettlements(trip.id, forceRefresh = true) }.single().lines.single { it.userId == owner }.isConfirmed
        }
    }

    @Test
    fun linesFollowTheSplitAndOnlyTheirOwnerMayConfirm() = runBlocking {
        // A ratio of 1 to 3 over 100 gives shares of 25 and 75. The owner paid 100, so owner net =
        // 100 − 25 = +75. The friend paid 0, so friend net = 0 − 75 = −75, and the two nets cancel
        // out.
        val (trip, owner, friend) = tripWithBill(100.0, TravelTripBillSplitModes.Ratio) { a, b ->
            listOf(CreateTravelTripExpenseParticipantRequest(a, ratio = 1.0, isExcluded = false), CreateTravelTripExpenseParticipantRequest(b, ratio = 3.0, isExcluded = false))
        }
        val preview = trips.getMyTripSettlementPreview(trip.id).lines.associateBy { it.userId }
        assertEquals(listOf(100.0, 25.0, 75.0), listOf(preview.getValue(owner).paidAmount, preview.getValue(owner).shareAmount, preview.getValue(owner).netAmount))
        // A delta of 0.0 requires the exact value.
        assertEquals(-75.0, preview.getValue(friend).netAmount, 0.0)

        // The owner is still signed in, so the snapshot is created as the owner.
        trips.createMyTripSettlement(trip.id, "AA 快照")
        val snapshot = trips.getMyTripSettlements(trip.id, forceRefresh = true).single()
        val friendLine = snapshot.lines.single { it.userId == friend }
        // Confirming the friend's line while signed in as the owner must fail with the server's
        // message about operating only your own line.
        val error = runCatching { trips.confirmMyTripSettlementLine(trip.id, snapshot.id, friendLine.id) }.exceptionOrNull()!!
        assertEquals("只能操作自己的分账", error.toUserMessage("x"))
    }
}
