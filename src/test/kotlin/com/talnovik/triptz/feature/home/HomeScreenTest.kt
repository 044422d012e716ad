/*
 * Renders HomeScreen inside the app theme, using repositories from a real AppContainer whose API
 * base URL points at a BackendStub started for this test, and drives it through Compose semantics.
 * The stub is started and the URL property set while the fields initialise, before the container
 * is constructed. The @After hook closes the stub and clears the property so each test starts from
 * its own stub. showHome fixes every other HomeScreen input to a logged-out state with no
 * placeholder or notice. waitForText polls the semantics tree because the feeds load
 * asynchronously.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home tab's feeds and region sheet, rendered with the app's repositories against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * log = {} drops the stub's request log; start() runs here so baseUrl exists when the
     * container block below reads it.
     */
    private val backend = BackendStub(log = {}).start()
    private val container = run {
        AndroidKeyStoreStandIn.install()
        // Set before the AppContainer constructor runs, so the base URL is already in place when
        // the container is built.
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() {
        backend.close()
        // Cleared so a later test class in the same JVM does not pick up this closed stub's URL.
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * onRegionSelected defaults to a no-op; only the region-sheet test passes a lambda that
     * captures the pick.
     */
    private fun showHome(savedRegion: HomeSavedRegion?, onRegionSelected: (HomeSavedRegion) -> Unit = {}) {
        rule.setContent {
            TriptzTheme {
                HomeScreen(
                    homeRepository = container.homeRepository,
                    contentRepository = container.contentRepository,
                    regionRepository = container.regionRepository,
                    routeRepository = container.routeRepository,
                    tripRepository = container.tripRepository,
                    safetyRepository = container.safetyRepository,
                    savedRegion = savedRegion,
                    autoLocatedRegion = null,
                    showLaunchPlaceholder = false,
                    initialDestination = null,
                    isLoggedIn = false,
                    pendingRecoveryAction = null,
                    onLoginRequired = {},
                    onRecoveryActionHandled = {},
                    onSecondaryPresentedChanged = {},
                    onTabBarHiddenChanged = {},
                    onBusinessBackHandlerChanged = {},
                    onRegionSelected = onRegionSelected,
                    showLocationPermissionNotice = false,
                    bottomContentPadding = 0.dp,
                    onUseCurrentLocation = {},
                    onDismissLocationPermissionNotice = {},
                )
            }
        }
    }

    /**
     * Polls for up to 5 seconds until the text is present, or gone when present is false;
     * waitUntil throws if that never happens.
     */
    private fun waitForText(text: String, present: Boolean = true) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    @Test
    fun feedsShowTheRegionsContentThenItsRoutes() {
        // A manually chosen saved region with code 330100, so the feed should be scoped to it from
        // the start.
        showHome(HomeSavedRegion("330100", "杭州", "浙江省/杭州市", HomeRegionSource.Manual))

        waitForText("西湖环湖慢行：一天走完苏堤白堤")
        // Content from another region must be absent, which shows the feed is filtered by the
        // saved region.
        rule.onNodeWithText("洱海骑行：从才村到双廊").assertDoesNotExist()

        rule.onNodeWithTag("home-mode-route").performClick().assertIsSelected()
        waitForText("杭州西湖两日经典线")
        rule.onNodeWithText("大理洱海三日环线").assertDoesNotExist()
    }

    @Test
    fun regionPickedInTheSheetNarrowsTheFeed() {
        var picked: HomeSavedRegion? = null
        showHome(savedRegion = null) { picked = it }
        waitForText("西湖环湖慢行：一天走完苏堤白堤")

        rule.onNodeWithTag("home-region-trigger").performClick()
        rule.onNodeWithTag("home-region-search-input").performTextInput("大理")
        // The option tagged with code 532900 only appears once the search results load, so it is
        // polled before the click.
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("home-region-option-532900").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("home-region-option-532900").performClick()

        waitForText("洱海骑行：从才村到双廊")
        // The earlier item disappearing shows the feed was replaced for the new region, not
        // extended.
        waitForText("西湖环湖慢行：一天走完苏堤白堤", present = false)
        // picked is written by onRegionSelected, so these checks confirm what the sheet reported,
        // not just what it rendered.
        assertEquals("532900", picked?.code)
        assertEquals(HomeRegionSource.Manual, picked?.source)
    }
}
