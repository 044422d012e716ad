/*
 * Drives the itinerary screen and its helper functions against a fresh backend stub, signed in
 * through the real repositories. Each test builds its trip through ownerTrip, renders
 * TripItineraryScreen with the container's trip repository, then taps nodes by test tag. It checks
 * each result by reading the repository with forceRefresh, so assertions see the backend's state
 * rather than a cache. tap and waitForTag poll the semantics tree for up to ten seconds because
 * loads and saves finish asynchronously. The last test checks the pure ordering, next-day and
 * validation helpers without any UI.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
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
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The itinerary screen against the backend stand-in: days, their entries, and the rules they rest on. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripItineraryTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    /**
     * Declared before container so the stub is running and its base URL is known when the
     * container is built; JUnit creates a new instance per test, so each test gets its own stub.
     */
    private val backend = BackendStub(log = {}).start()
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }
    /**
     * A getter, so every use reads the repository from the current container.
     */
    private val trips get() = container.tripRepository

    @After
    fun stop() {
        backend.close()
        // Cleared so the URL of this test's stub, which is closed above, does not stay in the
        // JVM-wide system properties for later tests.
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Signs in with the SMS code the stub recorded, accepting every required consent by revision
     * id, then creates one trip; single() holds because each test starts with a fresh stub and
     * this account has made only that trip.
     */
    private fun ownerTrip(): TripSummary = runBlocking {
        val phone = "13800000011"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        trips.createMyTrip(CreateTravelTripRequest(name = "成都三日", startDate = "2026-05-18", endDate = "2026-05-20", joinPolicy = 1))
        trips.getMyTrips(forceRefresh = true).items.single().toTripSummary()
    }

    private fun tap(tag: String) {
        waitForTag(tag)
        // Sends the click as a semantics action rather than a touch gesture.
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun waitForTag(tag: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun dayWithAnEntryIsSavedTogether() {
        val trip = ownerTrip()
        rule.setContent { TriptzTheme { TripItineraryScreen(trip, trips, onBack = {}) } }

        waitForTag("trip-itinerary-empty-action")
        tap("trip-itinerary-empty-action")
        // What is typed in the day editor comes back after the entry editor.
        waitForTag("trip-itinerary-day-editor-title")
        rule.onNodeWithTag("trip-itinerary-day-editor-title").performTextClearance()
        rule.onNodeWithTag("trip-itinerary-day-editor-title").performTextInput("西湖一日")
        tap("trip-itinerary-day-editor-create-entry")
        rule.onNodeWithTag("trip-itinerary-entry-title").performTextInput("宽窄巷子")
        rule.onNodeWithTag("trip-itinerary-entry-start").performTextInput("09:00")
        rule.onNodeWithTag("trip-itinerary-entry-end").performTextInput("11:30")
        tap("trip-itinerary-transport-metro")
        tap("trip-itinerary-entry-editor-save")
        // Back in the day editor the entry is pending; saving the day submits both.
        waitForTag("trip-itinerary-day-editor-save")
        tap("trip-itinerary-day-editor-save")

        // Waits on the entry, not just the day: the day can exist on the backend before its
        // pending entry has been submitted.
        rule.waitUntil(10_000) { runBlocking { trips.getMyTripDays(trip.id, forceRefresh = true) }.firstOrNull()?.entries.orEmpty().isNotEmpty() }
        val day = runBlocking { trips.getMyTripDays(trip.id, forceRefresh = true) }.single()
        // The page is back on the timeline with the saved day.
        waitForTag("trip-itinerary-day-card-${day.id}")
        assertEquals(listOf("西湖一日", "2026-05-18"), listOf(day.title, day.travelDate))
        val entry = day.entries.single()
        assertEquals(listOf("宽窄巷子", "09:00", "11:30"), listOf(entry.title, entry.startTime, entry.endTime))
        // The metro chip tapped in the entry editor is stored as the entry's only transport mode.
        assertEquals(listOf("地铁"), entry.transportationModes)
    }

    @Test
    fun dayIsDeletedOnTheSecondTap() {
        val trip = ownerTrip()
        val dayId = runBlocking { trips.createMyTripDay(trip.id, "第1天", "2026-05-18", 1) }
        rule.setContent { TriptzTheme { TripItineraryScreen(trip, trips, onBack = {}) } }

        waitForTag("trip-itinerary-delete-day-$dayId")
        // The first tap only arms the delete; after the UI goes idle the backend still holds the
        // day.
        tap("trip-itinerary-delete-day-$dayId")
        rule.waitForIdle()
        assertEquals(1, runBlocking { trips.getMyTripDays(trip.id, forceRefresh = true) }.size)
        // The second tap on the same tag performs the delete; the empty state appears once the
        // reload finds no days.
        tap("trip-itinerary-delete-day-$dayId")
        rule.waitUntil(10_000) { runBlocking { trips.getMyTripDays(trip.id, forceRefresh = true) }.isEmpty() }
        waitForTag("trip-itinerary-empty")
    }

    @Test
    fun entriesAddedToAnExistingDayKeepTheirOrder() {
        val trip = ownerTrip()
        val dayId = runBlocking { trips.createMyTripDay(trip.id, "第1天", "2026-05-18", 1) }
        rule.setContent { TriptzTheme { TripItineraryScreen(trip, trips, onBack = {}) } }

        tap("trip-itinerary-edit-day-$dayId")
        listOf("早餐", "午餐").forEach { title ->
            tap("trip-itinerary-day-editor-create-entry")
            waitForTag("trip-itinerary-entry-title")
            rule.onNodeWithTag("trip-itinerary-entry-title").performTextInput(title)
            tap("trip-itinerary-entry-editor-save")
        }
        tap("trip-itinerary-day-editor-save")

        // The sort values 1 and 2 follow the order in which the two entries were saved in the day
        // editor.
        rule.waitUntil(10_000) { runBlocking { trips.getMyTripDays(trip.id, forceRefresh = true) }.single().entries.size == 2 }
        val entries = runBlocking { trips.getMyTripDays(trip.id, forceRefresh = true) }.single().entries
        assertEquals(listOf("早餐" to 1, "午餐" to 2), entries.sortedBy { it.sort }.map { it.title to it.sort })
        // The page reloads and shows both.
        entries.forEach { waitForTag("trip-itinerary-entry-${it.id}") }
    }

    @Test
    fun aFailedDeleteKeepsItsMessageAfterTheReload() {
        val trip = ownerTrip()
        val dayId = runBlocking { trips.createMyTripDay(trip.id, "第1天", "2026-05-18", 1) }
        rule.setContent { TriptzTheme { TripItineraryScreen(trip, trips, onBack = {}) } }

        // Arms the delete so that the next tap sends the request.
        tap("trip-itinerary-delete-day-$dayId")
        // Another member deletes the day first, so this delete fails while the reload succeeds.
        runBlocking { trips.deleteMyTripDay(trip.id, dayId) }
        tap("trip-itinerary-delete-day-$dayId")
        // The button disappears because the reload finds the day gone; the error message must
        // still be on screen after that reload.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("trip-itinerary-delete-day-$dayId").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("行程日不存在").assertExists()
    }

    @Test
    fun orderingNextDayAndEntryChecks() = runBlocking {
        val trip = ownerTrip()
        fun day(id: String, date: String, sort: Int) = TripItineraryDayPreview(id, id, date, date, "", emptyList(), sort)
        val days = listOf(day("b", "2026-05-19", 2), day("a", "2026-05-18", 1), day("c", "2026-05-17", 2))
        // Sorted by sort first, then by date: a has the lowest sort, and c beats b on the tie at 2
        // because its date is earlier.
        assertEquals(listOf("a", "c", "b"), days.sortedWith(tripItineraryDayOrder).map { it.id })
        // A new day follows the latest date and the highest sort; the first one starts with the trip.
        val next = nextTripItineraryDay(days, trip)
        // From the three days above: the date is one day after the latest one, sort is the highest
        // value, 2, plus one, and the title carries the number 4.
        assertEquals(listOf("第4天", "2026-05-20", "3"), listOf(next.dayTitle, next.travelDate, next.sort.toString()))
        assertEquals("2026-05-18", nextTripItineraryDay(emptyList(), trip).travelDate)

        fun draft(title: String, start: String, end: String) = TripItineraryEntryDraft(title, start, end, "", emptyList(), "")
        // The title check comes first, and a title of only spaces counts as missing.
        assertEquals("请填写行程项名称", validateTripItineraryEntryDraft(draft(" ", "", "")))
        assertEquals("开始时间格式为 HH:mm", validateTripItineraryEntryDraft(draft("早餐", "9点", "")))
        assertEquals("结束时间不能早于开始时间", validateTripItineraryEntryDraft(draft("早餐", "09:00", "08:00")))
        // An empty end time passes; only an end that is present and earlier than the start is
        // rejected.
        assertNull(validateTripItineraryEntryDraft(draft("早餐", "08:00", "")))
        // Building a range from two times and reading it back returns the same pair.
        assertEquals("08:00" to "09:00", tripItineraryTimes(tripItineraryTimeRange("08:00", "09:00")))

        // The backend refuses an end before the start, too.
        val dayId = trips.createMyTripDay(trip.id, "第1天", "2026-05-18", 1)
        // Sent straight through the repository, bypassing the draft validation, to show that the
        // backend enforces the same rule.
        val error = runCatching {
            trips.createMyTripDayEntry(trip.id, dayId, CreateTravelTripDayEntryRequest(title = "x", startTime = "10:00", endTime = "09:00", sort = 1))
        }.exceptionOrNull()!!
        // The "x" argument is not what comes back, so the message comes from the backend's error.
        assertEquals("结束时间不能早于开始时间", error.toUserMessage("x"))
    }
}
