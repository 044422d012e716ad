package com.talnovik.triptz.feature.order

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A paid membership order from the `orders` link renews through the membership centre (alone in its class: that screen outlives one test in the JVM). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class OrderMembershipRenewTest {
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }
    private val app = ApplicationProvider.getApplicationContext<TriptzApplication>()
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

    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    /** Signs in, buys a membership through a pay link (left pending) and books a guide, marked paid. */
    private fun seedOrders(): Pair<String, String> = runBlocking {
        val phone = "13800000002"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        assertTrue(container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id))
        val purchase = container.membershipRepository.createMembershipPurchase(
            CreateMembershipPurchaseRequest("plan-month", "provider-h5", PaylinkProviderScene(3), PaylinkProviderChannel(3), "req-1", null, "android"),
        )
        val wechat = container.paymentRepository.getProviders().first { it.id == "provider-wechat" }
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
        backend.markGuideBookingPaid(booking.bookingNo)
        purchase.tradeOrderNo to booking.tradeOrderNo!!
    }

    private fun openOrders() = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse("triptz://orders")).setClass(app, MainActivity::class.java),
    ).also { tap("first-launch-privacy-accept") }

    @Test
    fun paidMembershipOrderRenewsThroughTheMembershipCentre() {
        val (membershipOrder, _) = seedOrders()
        backend.markPaid(runBlocking { container.orderRepository.getMyOrderDetail(membershipOrder) }.paymentOrderNo!!)
        openOrders().use {
            tap("order-center-row-$membershipOrder")
            tap("order-membership-active-renew")
            waitFor(hasTestTag("membership-browse"))
        }
    }
}
