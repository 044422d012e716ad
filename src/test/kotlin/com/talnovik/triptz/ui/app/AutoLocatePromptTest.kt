/*
 * Checks that a located city different from a region picked by hand is offered in a prompt before
 * Home switches to it. Two stubs run: a map-service stub, whose base URL goes in its own system
 * property, and the backend stub, which is given the map stub's key. The test picks a region,
 * grants location permissions, places the Robolectric device at fixed coordinates, taps the
 * location action, confirms the prompt, and expects Home's feed to follow the located city.
 */
package com.talnovik.triptz.ui.app

import android.Manifest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.talnovik.triptz.core.location.deviceAt
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.stubs.tianditu.TiandituStub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A located city other than the region picked by hand is asked about in the shell before Home follows it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AutoLocatePromptTest {
    /**
     * Started first, because the backend stub's initialiser below reads this stub's apiKey.
     */
    private val tianditu = TiandituStub().start().also { System.setProperty(AppContainer.TiandituApiBaseUrlProperty, it.baseUrl) }
    private val backend = BackendStub(log = {}).start().also {
        // The backend stub is handed the map stub's key before it serves any request.
        it.routeMapApiKey = tianditu.apiKey
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Both stubs are closed and both properties cleared after each test.
     */
    @After
    fun stop() {
        backend.close()
        tianditu.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
        System.clearProperty(AppContainer.TiandituApiBaseUrlProperty)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun switchingToTheLocatedCityMovesHomesRegionAndFeeds() {
        waitFor(hasTestTag("first-launch-privacy-accept"))
        rule.onNodeWithTag("first-launch-privacy-accept").performClick()
        rule.onNodeWithTag("home-region-trigger").performClick()
        // Picks a popular region chip by hand. Its feed text confirms the pick has landed before
        // locating starts.
        waitFor(hasTestTag("home-region-popular-532900"))
        rule.onNodeWithTag("home-region-popular-532900").performClick()
        waitFor(hasText("洱海骑行：从才村到双廊"))

        // The location is allowed and the device is in Hangzhou.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        deviceAt(rule.activity.application, 120.16, 30.25)
        // Permissions and position are already set, so the location request triggered by this tap
        // sees them.
        rule.onNodeWithTag("home-location-permission-purpose-action").performClick()
        waitFor(hasText("定位到你在杭州市，是否切换到杭州市？"))
        rule.onNodeWithTag("auto-locate-switch-prompt-confirm").performClick()

        waitFor(hasText("西湖环湖慢行：一天走完苏堤白堤"))
        // The prompt must be gone once Home's feed has switched.
        rule.onNodeWithTag("auto-locate-switch-prompt").assertDoesNotExist()
    }
}
