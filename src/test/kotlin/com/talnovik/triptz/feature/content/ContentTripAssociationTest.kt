/*
 * Runs MainActivity against a BackendStub, signs in, creates a trip through the repository, and
 * then uses the WestLake detail screen to associate that content with the trip. The trip's id,
 * returned by createMyTrip, names the picker entry to tap. The test checks the confirmation text
 * and reads the trip's content references back from the backend.
 */
package com.talnovik.triptz.feature.content

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.feature.trip.CreateTravelTripRequest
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

/** A Home feed content associated with a trip of mine from its detail; a class of its own, as it signs in past the privacy notice. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContentTripAssociationTest {
    /**
     * Runs while the test instance is built, before the rule launches MainActivity.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    // The click action needs no position, so a node below the fold of the detail scroll is tapped too.
    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        rule.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun signIn() = runBlocking {
        val phone = "13800000000"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
    }

    @Test
    fun contentIsAssociatedWithATripOfMine() {
        // The privacy gate must be accepted before signing in, because it covers the app.
        tap(hasTestTag("first-launch-privacy-accept"))
        signIn()
        // Created before the detail opens, so the trip is there to pick from when the picker is
        // shown.
        val tripId = runBlocking {
            // The published post is neither mine nor a favourite: any published post may be referenced.
            container.tripRepository.createMyTrip(CreateTravelTripRequest(name = "杭州周末", startDate = "2026-05-18", endDate = "2026-05-19", joinPolicy = 1))
        }
        waitFor(hasText(WestLake))
        rule.onAllNodes(hasText(WestLake))[0].performClick()
        // The semantics tap also reaches this action when it is below the fold of the detail
        // scroll.
        tap(hasText("关联到我的行程"))
        // The picker tags each trip with its id, so this taps exactly the trip just created.
        tap(hasTestTag("content-trip-association-$tripId"))
        waitFor(hasText("已关联到「杭州周末」"))
        // forceRefresh reads the references from the backend, so the UI's association must have
        // reached the server.
        val references = runBlocking { container.tripRepository.getMyTripCmsReferences(tripId, forceRefresh = true) }
        assertEquals(listOf(WestLake), references.map { it.title })
    }

    private companion object {
        /**
         * The title of the feed item the stub serves, and the expected title of the only
         * reference.
         */
        const val WestLake = "西湖环湖慢行：一天走完苏堤白堤"
    }
}
