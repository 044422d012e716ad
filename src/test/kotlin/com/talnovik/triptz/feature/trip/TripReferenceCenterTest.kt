/*
 * Exercises the reference center against a fresh backend stub. A signed-in user favourites one CMS
 * content and creates a trip, and the tests attach that content as a trip reference. The UI test
 * walks the add sheet, then edits the remark and deletes the reference. It checks each step by
 * reading the trip's references from the repository with forceRefresh. The second test calls the
 * repository directly to check which candidates each source scope offers and that a duplicate
 * attach is refused.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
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

/** Attaching, editing and removing a trip's references in the reference center, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripReferenceCenterTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val backend = BackendStub(log = {}).start()
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }
    private val trips get() = container.tripRepository
    /**
     * The same id is favourited in setup, tapped as a candidate by its tag, and matched against
     * the saved references.
     */
    private val favouriteId = "8f3c2a10-5b7e-4c1d-9a20-000000000001"

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /** Signs in, favourites a content and creates a trip. */
    private fun tripWithFavourite(): TripSummary = runBlocking {
        val phone = "13800000001"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        // Done before the screen opens, so the favourite search in the sheet has this content to
        // offer.
        container.contentRepository.setMyFavoriteCmsContent(favouriteId)
        trips.createMyTrip(CreateTravelTripRequest(name = "杭州周末", startDate = "2026-05-18", endDate = "2026-05-19", joinPolicy = 1))
        // single() relies on this account having created only this trip on a fresh stub.
        trips.getMyTrips(forceRefresh = true).items.single().toTripSummary()
    }

    private fun tap(tag: String) {
        // Waits up to ten seconds for the tag before clicking, since sheets and candidate lists
        // load asynchronously.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun favouriteContentIsAttachedThenRemarkedAndRemoved() {
        val trip = tripWithFavourite()
        rule.setContent { TriptzTheme { TripReferenceCenterScreen(trip, trips, onOpenContentDetail = {}, onOpenRouteDetail = {}, onOpenGuideBookingDetail = {}, onBack = {}) } }

        // Add, then the CMS type, then the favourite source, then search: each step's tag appears
        // only after the previous tap.
        tap("trip-reference-add")
        tap("trip-reference-sheet-type-cms")
        tap("trip-reference-cms-source-favorite")
        tap("trip-reference-cms-search")
        tap("trip-reference-cms-candidate-$favouriteId")
        // Polls the backend rather than the screen, so the test moves on only once the attach has
        // really been saved.
        rule.waitUntil(10_000) { runBlocking { trips.getMyTripCmsReferences(trip.id, forceRefresh = true) }.any { it.cmsContentId == favouriteId } }

        // Managing the linked reference saves a remark, then removes it from the trip.
        val reference = runBlocking { trips.getMyTripCmsReferences(trip.id, forceRefresh = true) }.single()
        tap("trip-reference-manage-cms-${reference.id}")
        // performTextReplacement overwrites whatever remark the field already holds.
        rule.onNodeWithTag("trip-reference-manage-remark").performTextReplacement("周六早上去")
        tap("trip-reference-manage-save")
        rule.waitUntil(10_000) { runBlocking { trips.getMyTripCmsReferences(trip.id, forceRefresh = true) }.single().remark == "周六早上去" }
        // The screen closes the sheet once it has the save's reply; until then its delete is disabled.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("trip-reference-manage-remark").fetchSemanticsNodes().isEmpty() }
        // Reopened only after the sheet has closed, so the delete tapped next is enabled.
        tap("trip-reference-manage-cms-${reference.id}")
        tap("trip-reference-manage-delete")
        // Removal needs the confirm dialog as well as the delete button.
        tap("trip-reference-delete-confirm")
        rule.waitUntil(10_000) { runBlocking { trips.getMyTripCmsReferences(trip.id, forceRefresh = true) }.isEmpty() }
    }

    @Test
    fun aSourceIsAttachedOnlyOnceAndOnlyMineOrFavourites() = runBlocking {
        val trip = tripWithFavourite()
        assertEquals(listOf(favouriteId), trips.searchMyTripCmsReferences(trip.id, sourceScope = "favorite").items.map { it.cmsContentId })
        // The mine scope returns nothing for this account, while the favourited content appears
        // under favorite.
        assertEquals(emptyList<String>(), trips.searchMyTripCmsReferences(trip.id, sourceScope = "mine").items.map { it.cmsContentId })
        // A favourite public route of the home feed is offered under 我收藏 too.
        container.routeRepository.setMyFavoriteTravelRoute("route-hz-west-lake")
        assertEquals(listOf("route-hz-west-lake"), trips.searchMyTripRouteReferences(trip.id, sourceScope = "favorite").items.map { it.travelRouteId })
        trips.createMyTripCmsReference(trip.id, CreateTravelTripCmsReferenceRequest(cmsContentId = favouriteId))
        // The second identical request fails; runCatching keeps the exception so that its message
        // can be checked.
        val again = runCatching { trips.createMyTripCmsReference(trip.id, CreateTravelTripCmsReferenceRequest(cmsContentId = favouriteId)) }
        // The message differs from the "x" argument, so it comes from the backend's refusal.
        assertEquals("已添加到行程参考", again.exceptionOrNull()!!.toUserMessage("x"))
    }
}
