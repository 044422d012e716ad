/*
 * Books a guide through the full MainActivity UI against a BackendStub. The session is signed in
 * through the application's container before launch, and the activity is then started with
 * ActivityScenario under an empty compose rule. The test picks a day two days ahead and chooses
 * the day's last two-hour window, checking that no window starts at 16:00. It then verifies the
 * composer's date line and the base quote of ¥400, adds one step of a package to reach ¥550, and
 * creates the order, which lands on the cashier.
 */
package com.talnovik.triptz.feature.guide

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId

/** Booking a guide from the public detail: the day's last window (within the day), live quote with a package, the created booking. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// A tall screen keeps the detail and the composer in view, so no step waits on scrolling.
@Config(qualifiers = "w400dp-h2000dp")
class GuideBookingTest {
    /**
     * Runs before the scenario launches, so the app starts with the stub's base URL already set.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    /**
     * No activity is attached to this rule; each test launches MainActivity itself with
     * ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolling happens only when asked for, and the node is found again for the click so that the
     * click sees the layout after scrolling.
     */
    private fun tap(tag: String, scroll: Boolean = false) {
        waitFor(hasTestTag(tag))
        if (scroll) rule.onNodeWithTag(tag, useUnmergedTree = true).performScrollTo()
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    /** Signs in through the app's own container before launch, as a restored session. */
    private fun signIn(phone: String) = runBlocking {
        // This container belongs to the application and is the same one the launched activity will
        // use, so the tokens stored here carry into the UI.
        val container = ApplicationProvider.getApplicationContext<TriptzApplication>().getAppContainer()
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id)
    }

    @Test
    fun pickedWindowIsQuotedWithAPackageAndBooked() {
        signIn("13800000001")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // use closes the scenario when the block ends, even if an assertion fails.
        ActivityScenario.launch<MainActivity>(intent).use {
            tap("first-launch-privacy-accept")
            tap("tab-guide")
            tap("guide-card-lin-westlake")
            waitFor(hasText("请选择时段"))
            val day = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(2)
            // LocalDate prints as ISO, so the tag reads like guide-calendar-day-2026-05-05.
            tap("guide-calendar-day-$day", scroll = true)
            // The day's last window ends with the guide's hours at 17:00; none runs on into the next day.
            waitFor(hasText("15:00 · 2小时"))
            // No window starts at 16:00, because a two-hour window from 16:00 would run past
            // 17:00.
            assertTrue(rule.onAllNodes(hasText("16:00 ·", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
            // Clicks the first merged match, since the label can appear on more than one node.
            rule.onAllNodes(hasText("15:00 · 2小时"), useUnmergedTree = true)[0].performSemanticsAction(SemanticsActions.OnClick)
            tap("guide-detail-book")

            waitFor(hasTestTag("guide-booking-composer"))
            // The composer shows the picked day in month/day form, for example 5月5日 15:00-17:00.
            waitFor(hasText("${day.monthValue}月${day.dayOfMonth}日 15:00-17:00"))
            waitFor(hasTestTag("guide-booking-quote-total") and hasText("¥400"))

            // The long tag names one package by its id. Increasing it raises the quote from ¥400
            // to ¥550, so this package adds ¥150 at the quantity reached.
            tap("guide-booking-compose-package-7b1d0c2e-0000-4000-8000-000000000001-increase", scroll = true)
            waitFor(hasTestTag("guide-booking-quote-total") and hasText("¥550"))

            tap("guide-booking-compose-submit")
            tap("guide-booking-create-order")
            // The created booking's checkout goes to the cashier.
            waitFor(hasTestTag("order-cashier"))
            // A substring match, because the cashier shows the amount inside a longer label.
            waitFor(hasText("¥550", substring = true))
        }
    }
}
