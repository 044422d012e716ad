package com.talnovik.triptz.feature.order

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.feature.guide.CreateGuideBookingRequest
import com.talnovik.triptz.feature.membership.CreateMembershipPurchaseRequest
import com.talnovik.triptz.feature.paylink.PaylinkProviderChannel
import com.talnovik.triptz.feature.paylink.PaylinkProviderScene
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The order centre from the `orders` link: segments, keyword, a guide order's detail with its chat and a pending membership order paid through the cashier. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
abstract class OrderCenterSetup {
    protected val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }
    protected val app = ApplicationProvider.getApplicationContext<TriptzApplication>()
    /**
     * Read from the application, not from an activity, so seedOrders can run before openOrders
     * launches anything.
     */
    protected val container = app.getAppContainer()

    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    protected fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Counterpart of waitFor: polls until no node carries the tag.
     */
    protected fun waitGone(tag: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    protected fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    /**
     * The returned scenario is used inside use { }, which closes the activity when the test body
     * ends.
     */
    protected fun openOrders() = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse("triptz://orders")).setClass(app, MainActivity::class.java),
    ).also { tap("first-launch-privacy-accept") }
}

class OrderCenterTest : OrderCenterSetup() {
    @Test
    fun segmentsFilterAndAPendingMembershipOrderPaysThroughThePayLink() {
        // Destructured in seedOrders' order: the membership order number first, then the guide
        // order number.
        val (membershipOrder, guideOrder) = seedOrders(container, backend)
        openOrders().use {
            waitFor(hasTestTag("order-center-row-$membershipOrder"))
            waitFor(hasTestTag("order-center-row-$guideOrder"))

            // The pending-payment segment hides the paid guide order and keeps the pending
            // membership order.
            tap("order-center-segment-pending_payment")
            waitGone("order-center-row-$guideOrder")
            waitFor(hasTestTag("order-center-row-$membershipOrder"))
            // Neither seeded order is listed under completed, so the empty state shows until the
            // filter is reset.
            tap("order-center-segment-completed")
            waitFor(hasTestTag("order-center-empty"))
            tap("order-center-reset-filter")
            waitFor(hasTestTag("order-center-row-$guideOrder"))

            tap("order-center-row-$membershipOrder")
            tap("order-membership-pending-pay")
            tap("order-cashier-pay")
            waitFor(hasTestTag("order-cashier-payment-message"))
            // The pay link opens through the system; the order stays unpaid.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            // The pay link starts with the stub's base URL followed by pay/h5/PL.
            assertTrue(started.dataString!!.startsWith(backend.baseUrl + "pay/h5/PL"))
            // Because nothing paid the order, the server still reports that it can be paid.
            assertTrue(runBlocking { container.orderRepository.getMyOrderDetail(membershipOrder) }.canPay)
        }
    }

    @Test
    fun unknownSegmentAndForeignOrderAreRejectedAndRowsMapTheirAction() {
        seedOrders(container, backend)
        // The server rejects the segment "refunding", so the call throws.
        val failure = runCatching { runBlocking { container.orderRepository.getMyOrders(segment = "refunding") } }.exceptionOrNull()
        assertTrue(failure != null)
        // An order number the signed-in user does not own also fails.
        assertTrue(runCatching { runBlocking { container.orderRepository.getMyOrderDetail("TO-not-mine") } }.isFailure)
        val rows = runBlocking { container.orderRepository.getMyOrders() }.items.map { it.toOrderCenterItemPreview() }
        // The first row is the paid guide order, used just below, and takes the first action text;
        // the pending membership row takes the second.
        assertEquals(listOf("查看详情", "继续支付"), rows.map { it.actionText })
        val paidGuide = runBlocking { container.orderRepository.getMyOrderDetail(rows.first().id) }.toOrderGuideDetailPreview()
        // A paid guide order's detail maps to no payment session.
        assertNull(paidGuide.toPaymentSession())
    }
}

/** A guide order's detail and chat; a class of its own, as the next test in the same JVM found Compose not idle. */
class OrderCenterGuideOrderTest : OrderCenterSetup() {
    @Test
    fun keywordFindsThePaidGuideOrderWhoseDetailShowsItsSummaryAndConversation() {
        val (membershipOrder, guideOrder) = seedOrders(container, backend)
        openOrders().use {
            waitFor(hasTestTag("order-center-row-$membershipOrder"))
            // The keyword matches the guide order only, so the membership row disappears.
            rule.onNodeWithTag("order-center-search", useUnmergedTree = true).performTextInput("林向导")
            waitGone("order-center-row-$membershipOrder")
            tap("order-center-row-$guideOrder")
            waitFor(hasTestTag("order-guide-active-header"))
            // The detail shows the paid status and the empty after-sales text for the booking.
            waitFor(hasText("已支付"))
            waitFor(hasText("当前暂无售后记录。"))
            tap("order-guide-conversation")
            waitFor(hasTestTag("guide-conversation"))
            // Back from the chat and then from the detail returns to the list with the guide row
            // still shown.
            tap("guide-conversation-header-back")
            tap("order-guide-active-back")
            waitFor(hasTestTag("order-center-row-$guideOrder"))
            // The booking's own chat opens in the message centre.
            tap("order-center-row-$guideOrder")
            tap("order-guide-conversation")
            tap("guide-conversation-open-chat")
            // Both conditions must hold on the same node: the message-detail title showing the
            // guide's name.
            waitFor(hasTestTag("message-detail-title") and hasText("林向导"))
        }
    }
}

/** Shared by the order tests: signs in, buys a membership through a pay link (left pending) and books a guide, marked paid. */
internal fun seedOrders(container: AppContainer, backend: BackendStub): Pair<String, String> = runBlocking {
    val phone = "13800000002"
    container.authRepository.sendSmsCode(phone)
    val consents = container.authRepository.getRequiredConsents()
    val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
    assertTrue(container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id))
    // The plan and provider ids must match what the stub serves; scene and channel values of 3 and
    // request number req-1 are sent as given.
    val purchase = container.membershipRepository.createMembershipPurchase(
        CreateMembershipPurchaseRequest("plan-month", "provider-h5", PaylinkProviderScene(3), PaylinkProviderChannel(3), "req-1", null, "android"),
    )
    // The guide booking copies the WeChat provider's own scene and channel, rather than fixed
    // values as in the purchase above.
    val wechat = container.paymentRepository.getProviders().first { it.id == "provider-wechat" }
    // Three days ahead on the Shanghai calendar; if today there is the 10th, the slot runs from
    // 01:00Z to 03:00Z on the 13th, which is 09:00–11:00 Shanghai time.
    val day = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(3)
    val booking = container.guideRepository.createGuideBooking(
        CreateGuideBookingRequest(
            guideProfileId = "5a0c1e2b-0000-4000-8000-000000000001",
            startAtUtc = "${day}T01:00:00Z",
            endAtUtc = "${day}T03:00:00Z",
            paylinkProviderConfigId = wechat.id,
            scene = wechat.scene,
            channelType = wechat.channelType,
            clientRequestNo = UUID.randomUUID().toString(),
            terminal = "android",
        ),
    ).booking
    // Marked paid on the stub, so the guide order shows as paid and drops out of the
    // pending-payment segment.
    backend.markGuideBookingPaid(booking.bookingNo)
    // The !! fails the seeding if the booking came back without a trade order number.
    purchase.tradeOrderNo to booking.tradeOrderNo!!
}
