/*
 * Runs the whole app through MainActivity against a BackendStub. It checks that a trip's workbench
 * reflects the trip's data, changes status, opens each module and archives the trip. The stub,
 * keystore and base URL property are prepared in the backend initializer, before the activity rule
 * launches. The container is then taken from the running application. Each module is entered by a
 * semantics click and left with a back press, and the status control reappearing proves the
 * workbench is showing again.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A trip's workbench opened from the Trips tab, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripWorkbenchFlowTest {
    /**
     * Field initializers run when the test instance is built, before the rule launches the
     * activity, so the application starts with this stub's URL already set.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * A getter, because the application container only exists once the rule has launched the
     * activity.
     */
    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()
    private val trips get() = container.tripRepository

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Searches the unmerged tree, so tags and texts nested inside merged nodes are still found.
     */
    private fun has(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(10_000) { has(matcher) }

    // A click action reaches controls below the fold; scrolling the workbench's column from the test never settles.
    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Signs in and creates the named trips through the repository; returns their ids. */
    private fun signInWithTrips(vararg names: String): List<String> {
        // The first-launch privacy prompt is accepted through the UI; signing in and creating
        // trips then go through the repositories.
        tap("first-launch-privacy-accept")
        return runBlocking {
            val phone = "13800000012"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
            // Ids come back in the order of the names, so callers can destructure them.
            names.map { trips.createMyTrip(CreateTravelTripRequest(name = it, startDate = "2026-05-18", endDate = "2026-05-20", joinPolicy = 1)) }
        }
    }

    /**
     * Sends back through the activity's OnBackPressedDispatcher on the UI thread, the same path a
     * system back takes.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun workbenchChangesStatusOpensItsModulesAndArchives() {
        val (west) = signInWithTrips("川西小环线")
        // The workbench counts what the trip holds: a day, a supply and a bill.
        runBlocking {
            // A fresh trip's only member is its creator, whose id is used as the bill's payer.
            val me = trips.getMyTripMembers(west).single().userId
            trips.createMyTripDay(west, "第1天", "2026-05-18", 1)
            trips.createMyTripSupply(west, CreateTravelTripSupplyItemRequest(name = "充电宝", categoryCode = "electronics", quantity = 1, sort = 1))
            trips.createMyTripExpenseBill(
                west,
                CreateTravelTripExpenseBillRequest(
                    occurredAtUtc = "2026-05-18T04:00:00Z", amount = 120.0, subjectCode = "food", paymentMethodCode = "cash", payerUserId = me, splitMode = 1,
                ),
            )
        }
        tap("tab-trips")
        tap("trip-card-$west")
        // These texts must reflect what was created above: one bill, 120 spent, one day with no
        // items and one supply with none pending.
        listOf("1 笔", "已花费 ¥120", "1天 · 0项", "1件 · 0待确认").forEach { waitFor(hasText(it)) }
        // A status change takes a choice and then a confirmation. The server's status is then
        // polled until it reads 2.
        tap("trip-workbench-status-inprogress")
        tap("trip-workbench-status-confirm")
        rule.waitUntil(10_000) { runBlocking { trips.getMyTripWorkbench(west, forceRefresh = true) }.status == 2 }

        // Each pair is a tag to tap and a text that shows the module opened; after back, the test
        // waits for the workbench's status control.
        listOf(
            "trip-workbench-module-itinerary" to "每日安排",
            "trip-workbench-metric-budget" to "预算",
            "trip-workbench-metric-bills" to "账单",
            "trip-workbench-module-supplies" to "物资清单",
            "trip-workbench-module-references" to "行前资料",
            "trip-workbench-module-settlement" to "AA 预览",
            "trip-workbench-module-members" to "成员与审核",
        ).forEach { (module, title) ->
            tap(module)
            waitFor(hasText(title))
            back()
            waitFor(hasTestTag("trip-workbench-status-inprogress"))
        }
        // The comment screen opens in two taps: the floating button, then its menu entry.
        tap("trip-workbench-comment-fab")
        tap("trip-workbench-comment-fab-menu")
        waitFor(hasText("协作留言"))
        back()

        // Archiving also needs a dialog confirmation, and success is read from the server's
        // isArchived flag.
        tap("trip-workbench-archive")
        tap("trip-workbench-archive-dialog-confirm")
        rule.waitUntil(10_000) { runBlocking { trips.getMyTripWorkbench(west, forceRefresh = true) }.isArchived }
    }
}
