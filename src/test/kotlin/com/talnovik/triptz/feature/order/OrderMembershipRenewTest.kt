/*
 * Opens the app through its orders deep link and checks that a membership order whose payment the
 * backend reports as paid can be renewed, which lands on the membership browsing screen. The test
 * starts a BackendStub, points the app container at it through a system property and tears both
 * down afterwards. The order is seeded and marked paid through the repository and the stub before
 * the activity launches, so the first render already sees the paid state.
 */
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
import org.robolectric.annotation.Config

/** A paid membership order from the `orders` link renews through the membership centre (alone in its class: that screen outlives one test in the JVM). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class OrderMembershipRenewTest {
    /**
     * Field initializers run in declaration order, so the stub is running, the key store is
     * installed and the base URL property is set before the container is fetched below.
     */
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

    /**
     * Polls for up to 10 seconds for at least one matching node. It searches the unmerged tree so
     * that tags on merged children are found, and a timeout fails the test.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    /**
     * Launches MainActivity with a VIEW intent for the orders link, pinned to that class by
     * setClass, then accepts the first-launch privacy prompt first. The caller closes the returned
     * scenario.
     */
    private fun openOrders() = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse("triptz://orders")).setClass(app, MainActivity::class.java),
    ).also { tap("first-launch-privacy-accept") }

    @Test
    fun paidMembershipOrderRenewsThroughTheMembershipCentre() {
        val (membershipOrder, _) = seedOrders(container, backend)
        // The payment order number comes from the order detail, and the !! fails the test if there
        // is none. Marking the order paid before launch means the order screen opens on an order
        // that is already paid.
        backend.markPaid(runBlocking { container.orderRepository.getMyOrderDetail(membershipOrder) }.paymentOrderNo!!)
        openOrders().use {
            tap("order-center-row-$membershipOrder")
            tap("order-membership-active-renew")
            waitFor(hasTestTag("membership-browse"))
        }
    }
}
