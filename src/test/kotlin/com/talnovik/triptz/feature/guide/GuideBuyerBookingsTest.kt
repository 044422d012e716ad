/*
 * Exercises the buyer's guide booking screens reached from Profile, under MainActivity against a
 * BackendStub. Each test first books 林向导 for two hours through the repositories, which also signs
 * in, and only then launches the activity with showFlow, so the list already holds the booking.
 * The tests cover cancelling an unpaid booking, system back climbing from detail to list to
 * Profile, and an after-sale request on a paid booking. That request is rejected above the
 * refundable amount and accepted below it.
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
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My guide bookings from Profile → 向导预约 (GuideBuyerBookingsFlow in the app): list, detail, cancel, after-sale. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GuideBuyerBookingsTest {
    /**
     * Set up during construction, before any activity launches, so the app starts with the stub's
     * base URL.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }
    private val app = ApplicationProvider.getApplicationContext<TriptzApplication>()
    /**
     * The application's own container, the same instance MainActivity will use, so a session
     * marked here is seen by the UI.
     */
    private val container = app.getAppContainer()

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
     * Clicks through the semantics action on the unmerged node, so a node that is only a tagged
     * child can still be clicked.
     */
    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Signs in and books two hours with 林向导 two days ahead; returns the booking number. */
    private fun bookLin(): String = runBlocking {
        val phone = "13800000002"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id)
        val day = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(2)
        // Looks up the guide id by slug through the public detail, instead of using a fixed id.
        val guide = container.guideRepository.getOpenGuideDetail("lin-westlake")
        val provider = container.paymentRepository.getProviders().first()
        container.guideRepository.createGuideBooking(
            CreateGuideBookingRequest(
                guideProfileId = guide.id,
                startAtUtc = "${day}T01:00:00Z",
                endAtUtc = "${day}T03:00:00Z",
                paylinkProviderConfigId = provider.id,
                scene = provider.scene,
                channelType = provider.channelType,
                clientRequestNo = UUID.randomUUID().toString(),
                terminal = "android",
            ),
        ).booking.bookingNo
    }

    /** Opens the app on Profile → 向导预约. */
    private fun showFlow() = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).also {
        tap("first-launch-privacy-accept")
        tap("tab-profile")
        tap("profile-shortcut-guide-bookings")
    }

    @Test
    fun unpaidBookingOpensFromTheListAndCancels() {
        val bookingNo = bookLin()
        showFlow().use {
            tap("guide-buyer-booking-$bookingNo")
            // A new booking that has not been paid shows 待支付, which is when cancelling is offered.
            waitFor(hasTestTag("guide-buyer-booking-status") and hasText("待支付"))
            tap("guide-buyer-booking-cancel")
            tap("guide-buyer-booking-cancel-confirm")
            // Cancelling changes the status in place on the detail and shows a message that the
            // time slot was released.
            waitFor(hasTestTag("guide-buyer-booking-status") and hasText("已取消"))
            waitFor(hasText("预约已取消，服务时段已释放"))
        }
    }

    @Test
    fun systemBackGoesOneLevelUpFromDetailToListToProfile() {
        val bookingNo = bookLin()
        showFlow().use { scenario ->
            tap("guide-buyer-booking-$bookingNo")
            waitFor(hasTestTag("guide-buyer-booking-detail"))
            // Goes through onBackPressedDispatcher, so the app's own back handling is used rather
            // than finishing the activity directly.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor(hasTestTag("guide-buyer-booking-$bookingNo"))
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // assertDoesNotExist does not wait, so the UI must be idle before checking that the
            // list is gone and Profile is shown.
            rule.waitForIdle()
            rule.onNodeWithTag("guide-buyer-bookings").assertDoesNotExist()
            rule.onNodeWithTag("profile-screen").assertExists()
        }
    }

    @Test
    fun paidBookingAfterSaleIsCheckedAgainstTheRefundableAmount() {
        val bookingNo = bookLin()
        // After-sale is offered only once the stub has marked the booking paid.
        backend.markGuideBookingPaid(bookingNo)
        showFlow().use {
            tap("guide-buyer-booking-$bookingNo")
            tap("guide-buyer-booking-after-sale")
            rule.onNodeWithTag("guide-buyer-after-sale-reason").performTextReplacement("行程临时取消")
            // performTextReplacement overwrites the field. 900 is more than the ¥400 refundable
            // for this two-hour booking, so submitting is rejected with that limit.
            rule.onNodeWithTag("guide-buyer-after-sale-amount").performTextReplacement("900")
            tap("guide-buyer-after-sale-submit")
            waitFor(hasText("申请金额不能超过可退金额 ¥400"))

            // ¥100 is within the refundable amount, so the same form is submitted again and
            // accepted.
            rule.onNodeWithTag("guide-buyer-after-sale-amount").performTextReplacement("100")
            tap("guide-buyer-after-sale-submit")
            waitFor(hasText("售后申请已提交，可在预约详情查看处理进展"))
            // The detail then lists the request with its reason, amount and status.
            waitFor(hasText("行程临时取消 · ¥100 · 售后处理中"))
        }
    }
}
