/*
 * Drives the supplies screen and its list helpers against a fresh backend stub. signIn and newTrip
 * set up an account and a trip through the repositories. The UI tests then tap tagged controls and
 * verify outcomes by re-reading supplies with forceRefresh, waiting on both the backend and the
 * rendered text. The filter test builds previews by hand to check counts, statuses and category
 * tabs. It then asks the backend for its assignee and category refusals.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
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

/** The supplies screen against the backend stand-in: create, assign, confirm ready, templates, filters. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripSuppliesTest {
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
     * Returns the signed-in user's id, which the tests use to build assignee tags and to compare
     * assignments.
     */
    private fun signIn(phone: String): String = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        result.user.id
    }

    private fun newTrip(name: String): TripSummary = runBlocking {
        val id = trips.createMyTrip(CreateTravelTripRequest(name = name, startDate = "2026-07-01", endDate = "2026-07-03", joinPolicy = 1))
        // Looks the trip up by the returned id instead of using single(), since a test may create
        // two trips on one account.
        trips.getMyTrips(forceRefresh = true).items.first { it.id == id }.toTripSummary()
    }

    private fun tap(tag: String) {
        waitForTag(tag)
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun waitForTag(tag: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun supplyIsCreatedAssignedAndConfirmedReady() {
        val me = signIn("13800000021")
        val trip = newTrip("青海湖骑行")
        // initialShowCreateForm opens the create form directly, so the name field is there without
        // a tap first.
        rule.setContent { TriptzTheme { TripSuppliesScreen(trip, trips, initialShowCreateForm = true, onBack = {}) } }

        rule.onNodeWithTag("trip-supply-form-name").performTextInput("充电宝")
        tap("trip-supply-form-category-electronics")
        // The assignee row is keyed by user id and may appear only after the members load, hence
        // the wait.
        waitForTag("trip-supply-form-assignee-$me")
        tap("trip-supply-form-assignee-$me")
        tap("trip-supply-form-submit")

        rule.waitUntil(10_000) { runBlocking { trips.getMyTripSupplies(trip.id, forceRefresh = true) }.isNotEmpty() }
        val created = runBlocking { trips.getMyTripSupplies(trip.id, forceRefresh = true) }.single()
        // The electronics category comes back with its display name, and the only assignment
        // belongs to the signed-in user.
        assertEquals(listOf("充电宝", "电子", me), listOf(created.name, created.categoryName, created.assignments.single().userId))
        waitForTag("trip-supply-ready-${created.id}")
        // Tapping ready confirms for the current user; the backend then reports Confirmed and the
        // button text switches.
        tap("trip-supply-ready-${created.id}")

        rule.waitUntil(10_000) {
            runBlocking { trips.getMyTripSupplies(trip.id, forceRefresh = true) }.single().myConfirmStatus == TravelTripSupplyConfirmStatuses.Confirmed
        }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("取消就绪").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun templateFromOneTripIsAppliedToAnother() {
        signIn("13800000022")
        val first = newTrip("第一次")
        runBlocking {
            // Two items with different categories and quantities, so the template has to carry
            // more than names.
            trips.createMyTripSupply(first.id, CreateTravelTripSupplyItemRequest(name = "护照", categoryCode = "documents", quantity = 1, sort = 1))
            trips.createMyTripSupply(first.id, CreateTravelTripSupplyItemRequest(name = "帐篷", categoryCode = "gear", quantity = 2, sort = 2))
        }
        // Saved from the first trip; its returned id keys the template row that is tapped on the
        // second trip.
        val templateId = runBlocking { trips.saveMyTripSupplyTemplate(first.id, "露营") }
        val second = newTrip("第二次")
        rule.setContent { TriptzTheme { TripSuppliesScreen(second, trips, onBack = {}) } }

        tap("trip-supplies-open-templates")
        waitForTag("trip-supplies-template-$templateId")
        tap("trip-supplies-template-$templateId")
        tap("trip-supplies-apply-template")

        rule.waitUntil(10_000) { runBlocking { trips.getMyTripSupplies(second.id, forceRefresh = true) }.size == 2 }
        // The expected order matches the sort values 1 and 2 given to the items in the first trip.
        assertEquals(listOf("护照", "帐篷"), runBlocking { trips.getMyTripSupplies(second.id, forceRefresh = true) }.map { it.name })
        // Back on the list, which shows both items.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("帐篷 × 2").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aFailedDeleteKeepsItsMessageAfterTheReload() {
        signIn("13800000024")
        val trip = newTrip("徒步")
        val id = runBlocking { trips.createMyTripSupply(trip.id, CreateTravelTripSupplyItemRequest(name = "水", categoryCode = "food", quantity = 1, sort = 1)) }
        rule.setContent { TriptzTheme { TripSuppliesScreen(trip, trips, onBack = {}) } }

        // The row must be on screen before the item is deleted behind the screen's back.
        waitForTag("trip-supply-delete-$id")
        // Another member deletes the item first, so this delete fails while the reload succeeds.
        runBlocking { trips.deleteMyTripSupply(trip.id, id) }
        tap("trip-supply-delete-$id")
        // Delete asks for confirmation, and the confirm sends the request that now fails.
        tap("trip-supply-delete-dialog-confirm")
        // The row vanishes because the reload no longer finds the item; the banner must survive
        // that reload.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("trip-supply-delete-$id").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("trip-supplies-error-banner").assertExists()
    }

    @Test
    fun filterCountsCategoryTabsAndConfirmRules() = runBlocking {
        val me = signIn("13800000023")
        val trip = newTrip("规则")
        // Builds a preview the way a backend list item would look: unconfirmedCount is 1 only when
        // someone is assigned and the status is 1, and myConfirmStatus is set only on the
        // signed-in user's own items.
        fun item(id: String, code: String, name: String, assignee: String?, status: Int) = TravelTripSupplyListItem(
            id = id, name = id, categoryCode = code, categoryName = name, quantity = 1, sort = 1,
            unconfirmedCount = if (assignee != null && status == 1) 1 else 0,
            isAssignedToCurrentUser = assignee == me, myConfirmStatus = if (assignee == me) status else null,
            assignments = listOfNotNull(assignee?.let { TravelTripSupplyAssignmentItem(it, "x", status) }),
        ).toTripSupplyPreview()
        // a is mine at status 1, b belongs to another member at status 1, c is mine at status 2,
        // and d is unassigned.
        val previews = listOf(item("a", "gear", "装备", me, 1), item("b", "documents", "证件", "other", 1), item("c", "gear", "装备", me, 2), item("d", "food", "食品", null, 1))
        // All counts the four items; Pending counts a and b, the assigned ones still at status 1;
        // MinePending counts only a.
        assertEquals(mapOf(TripSupplyFilterOption.All to 4, TripSupplyFilterOption.Pending to 2, TripSupplyFilterOption.MinePending to 1), tripSupplyFilterCounts(previews))
        // The status labels follow the same cases: pending for a and b, ready for c, unassigned
        // for d; in the tabs checked next, gear totals 2 from a and c.
        assertEquals(listOf("待确认", "待确认", "已就绪", "待分配"), previews.map { it.status })
        // Tabs: all first, then the categories present, in the order of the category options.
        assertEquals(listOf(null to 4, "documents" to 1, "food" to 1, "gear" to 2), tripSupplyCategoryTabs(previews).map { it.code to it.totalCount })

        // Only an assignee may confirm; an unknown category is refused.
        val id = trips.createMyTripSupply(trip.id, CreateTravelTripSupplyItemRequest(name = "水", categoryCode = "food", quantity = 1, sort = 1))
        // The new item has no assignee, so confirming it as the signed-in user is refused.
        assertEquals("只有负责人可以确认该物资", runCatching { trips.confirmMyTripSupply(trip.id, id, true) }.exceptionOrNull()!!.toUserMessage("x"))
        // A category code the backend does not know is refused at creation.
        assertEquals("物资分类不正确", runCatching {
            trips.createMyTripSupply(trip.id, CreateTravelTripSupplyItemRequest(name = "水", categoryCode = "nope", quantity = 1, sort = 2))
        }.exceptionOrNull()!!.toUserMessage("x"))
    }
}
