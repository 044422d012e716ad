/*
 * Drives the Trips tab from the launcher activity. It signs in and creates trips through the
 * repositories, moves one trip to another status, then checks that the stage chips and the keyword
 * search filter the trip cards, which are tagged by trip id. createAndroidComposeRule launches
 * MainActivity itself, so the container is reached through the running activity. The stub is
 * started and the URL property set as the test instance is built, and stop undoes both.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Trips tab from the launcher activity, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripsTabTest {
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * A getter rather than a stored value, because rule.activity exists only after the rule has
     * launched the activity.
     */
    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()
    private val trips get() = container.tripRepository

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * has checks once without waiting. waitFor polls it for up to 10 000 ms.
     */
    private fun has(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(10_000) { has(matcher) }

    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    /** Signs in and creates the named trips through the repository; returns their ids. */
    private fun signInWithTrips(vararg names: String): List<String> {
        tap("first-launch-privacy-accept")
        return runBlocking {
            val phone = "13800000012"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
            // Calls createMyTrip once per name, in order. The returned ids keep that order, which
            // the test relies on when it destructures them. Every trip gets the same dates and
            // joinPolicy 1.
            names.map { trips.createMyTrip(CreateTravelTripRequest(name = it, startDate = "2026-05-18", endDate = "2026-05-20", joinPolicy = 1)) }
        }
    }

    @Test
    fun tripsTabListsMyTripsByStageAndKeyword() {
        val (west, hangzhou) = signInWithTrips("川西小环线", "杭州周末")
        // Status 2 takes this trip off the default list and puts it under the in-progress stage
        // chip, as the checks below expect.
        runBlocking { trips.updateMyTripStatus(hangzhou, 2) }
        tap("tab-trips")
        waitFor(hasTestTag("trip-card-$west"))
        // Checked once, right after the first card appears, so it relies on both trips arriving in
        // the same list load.
        assertEquals(false, has(hasTestTag("trip-card-$hangzhou")))

        tap("trip-stage-inprogress")
        waitFor(hasTestTag("trip-card-$hangzhou"))
        tap("trip-list-search-toggle")
        rule.onNodeWithTag("trip-list-search").performTextInput("川西")
        // The keyword matches only the first trip's name, so the in-progress trip's card must drop
        // out of the filtered list.
        rule.waitUntil(10_000) { !has(hasTestTag("trip-card-$hangzhou")) }
    }
}
