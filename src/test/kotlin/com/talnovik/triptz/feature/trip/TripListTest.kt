/*
 * Covers TripListScreen and the list helpers against a BackendStub server, set up the same way as
 * the itinerary tests. The UI test creates three trips and moves one to status 2. It then checks
 * that the stage chips and keyword search change which cards are shown, and that tapping a card
 * reaches the open callback. Two repository-level tests check how stage filters map to status
 * queries, how local keyword filtering behaves, and which caches warmup fills and logout clears.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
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

/** Browsing my trips by stage and keyword against the backend stand-in, plus the list's rules. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripListTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val backend = BackendStub(log = {}).start()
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
     * True while a card with that trip id is in the semantics tree; used inside waitUntil to poll
     * for list changes.
     */
    private fun hasCard(id: String) = rule.onAllNodesWithTag("trip-card-$id").fetchSemanticsNodes().isNotEmpty()

    private suspend fun signIn() {
        val phone = "13800000011"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
    }

    @Test
    fun stageFilterAndSearchNarrowMyTrips() {
        // Destructured in creation order: the first and third trips keep their initial status, and
        // the second is moved to status 2.
        val (planning, going, later) = runBlocking {
            signIn()
            val ids = listOf("五月川西小环线", "杭州周末", "川西秋色").map { name ->
                trips.createMyTrip(CreateTravelTripRequest(name = name, startDate = "2026-05-18", endDate = "2026-05-20", joinPolicy = 1))
            }
            trips.updateMyTripStatus(ids[1], 2)
            ids
        }
        var opened: TripSummary? = null
        rule.setContent {
            TriptzTheme {
                // Positional arguments; only the lambda that receives a trip is observed, and it
                // records the tapped card.
                TripListScreen(trips, false, 0.dp, {}, {}, { opened = it }, {})
            }
        }

        rule.waitUntil(10_000) { hasCard(planning) && hasCard(later) }
        // On first load the two unmoved trips show and the trip moved to status 2 does not.
        assertEquals(false, hasCard(going))
        rule.onNodeWithTag("trip-stage-inprogress").performClick()
        // Switching to in-progress swaps the list: the moved trip appears and the planning trips
        // leave.
        rule.waitUntil(10_000) { hasCard(going) && !hasCard(planning) }

        rule.onNodeWithTag("trip-stage-planning").performClick()
        rule.onNodeWithTag("trip-list-search-toggle").performClick()
        rule.onNodeWithTag("trip-list-search").performTextInput("五月")
        // 五月 appears only in 五月川西小环线, so 川西秋色 drops out.
        rule.waitUntil(10_000) { hasCard(planning) && !hasCard(later) }
        rule.onNodeWithTag("trip-card-$planning").performClick()
        // 18 to 20 May, counted inclusively, gives the 3天 badge.
        rule.runOnIdle { assertEquals("3天", opened?.dayBadge) }
    }

    @Test
    fun stagesMapToStatusQueriesAndSamplesFilterLocally() {
        // The stages, in declaration order, map to statuses 1, 2 and 3, and the last one to no
        // status filter.
        assertEquals(listOf(1, 2, 3, null), TripStageFilter.entries.map { it.statusQuery() })
        // Without a repository trips are searched locally across title, dates, tags and intro.
        val local = listOf(
            tripSummaryForId("a").copy(title = "杭州周末 CityWalk"),
            tripSummaryForId("b").copy(title = "川西", tags = listOf("露营")),
        )
        // Keywords are trimmed and matched without regard to case, so " citywalk " finds CityWalk;
        // a tag alone is enough for 露营 to match.
        assertEquals(listOf("a"), local.filterByKeyword(" citywalk ", enabled = true).map { it.id })
        assertEquals(listOf("b"), local.filterByKeyword("露营", enabled = true).map { it.id })
        // A disabled search or a blank keyword returns the list unchanged.
        assertEquals(local, local.filterByKeyword("citywalk", enabled = false))
        assertEquals(local, local.filterByKeyword("  ", enabled = true))
    }

    @Test
    fun landingWarmupPrefillsTheListAndSignOutClearsIt() = runBlocking {
        signIn()
        val id = trips.createMyTrip(CreateTravelTripRequest(name = "川西", startDate = "2026-05-18", endDate = "2026-05-20", joinPolicy = 1))
        // Warmup, the comments read and the share read fill the caches that the peek calls below
        // read back.
        trips.warmupLandingData()
        trips.getMyTripComments(id)
        // The list warmup loaded for the planning status holds the one trip, and its share code
        // feeds the share lookup.
        val code = trips.peekMyTrips(status = TripStageFilter.Planning.statusQuery())!!.items.single().shareCode
        trips.getOpenTripShare(code)

        // Logging out must drop the per-user caches filled above.
        container.authSessionManager.logout()

        // Both the trip list and the comments come back empty.
        assertEquals(null, trips.peekMyTrips(status = 1))
        assertEquals(null, trips.peekMyTripComments(id))
        // Public share previews are not per-user and stay cached.
        assertEquals("川西", trips.peekOpenTripShare(code)?.name)
    }
}
