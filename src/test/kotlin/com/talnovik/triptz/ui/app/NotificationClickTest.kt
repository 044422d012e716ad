/*
 * Checks the push notification click path. After the privacy notice is accepted, the shell swaps
 * its own click handler into the push SDK, and that handler turns a message's custom field into an
 * app-scheme link it starts. The test fetches the handler and feeds it a message. It then reads
 * the started intent from the Robolectric application shadow and relaunches MainActivity with that
 * intent to see where the link lands.
 */
package com.talnovik.triptz.ui.app

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.umeng.message.PushAgent
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A push notification's click, through the handler the shell installs in the push SDK after consent. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NotificationClickTest {
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Builds a notification message from fixed JSON, with the link carried in the custom field.
     */
    private fun message(custom: String) = UMessage(
        JSONObject("""{"msg_id":"m1","display_type":"notification","body":{"title":"订单更新","text":"你的订单已支付"}}"""),
    ).also { it.custom = custom }

    @Test
    fun clickOpensItsTriptzLinkInTheApp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("first-launch-privacy-accept")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("first-launch-privacy-accept").performClick()
            // The SDK starts with its own handler; the shell's replaces it once the SDK is initialised.
            rule.waitUntil(10_000) { PushAgent.getInstance(app).notificationClickHandler.javaClass != UmengNotificationClickHandler::class.java }
        }
        // Read after the first scenario has closed. The cast requires the shell's handler to be a
        // subclass of the SDK's handler class.
        val handler = PushAgent.getInstance(app).notificationClickHandler as UmengNotificationClickHandler

        handler.dealWithCustomAction(app, message("triptz://orders"))
        // nextStartedActivity takes the intent the handler started. That intent must carry the
        // link and be limited to this app's package.
        val link = shadowOf(app).nextStartedActivity
        assertEquals("triptz://orders", link.dataString)
        assertEquals(app.packageName, link.`package`)
        // The link lands in the shell, which asks a signed-out user to log in for the order centre.
        ActivityScenario.launch<MainActivity>(link.setClass(app, MainActivity::class.java)).use {
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("login-overlay")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
