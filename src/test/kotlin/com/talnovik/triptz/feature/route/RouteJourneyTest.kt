/*
 * Runs route flows in the launched app against BackendStub. Covered flows: drafting, saving and
 * publishing a route from the publish overlay; opening a Home route card as a guest and as a
 * signed-in reader; linking a public route to one of the user's trips; and opening a route from a
 * share link. Each class starts its own server and sets the base URL property before its activity
 * starts, then clears both in @After. Editor and detail steps wait for a brief message to show,
 * and sometimes to go, before the next action. RouteShareLinkTest launches MainActivity itself
 * with an ACTION_VIEW intent, so it uses an empty compose rule that finds the launched activity's
 * content.
 */
package com.talnovik.triptz.feature.route

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.feature.trip.CreateTravelTripRequest
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import com.talnovik.triptz.waitForBriefText
import com.talnovik.triptz.waitForBriefTextToGo
import com.talnovik.triptz.waitForConsentCheck
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Routes in the running app: the publish overlay's route draft and editor, and the route detail from Home. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RouteJourneyTest {
    /**
     * Request lines logged by BackendStub, read by waitForConsentCheck inside signIn.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private val backend = BackendStub(log = { requests += it }).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks with performClick, which injects a touch at the node, on the single node carrying the
     * tag in the unmerged tree.
     */
    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    /**
     * Creates a session directly through the container, then waits for the consent check, so
     * callers get a signed-in app with that check done. It must run after the privacy notice is
     * accepted.
     */
    private fun signIn() = runBlocking {
        val phone = "13800000000"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
    }.also { rule.waitForConsentCheck(requests) }

    @Test
    fun publishOverlayRouteOpensTheEditorOfANewDraftThatSavesAndPublishes() {
        tap("first-launch-privacy-accept")
        signIn()
        tap("tab-publish")
        tap("publish-route-action")
        waitFor(hasTestTag("route-editor-title"))

        // performTextReplacement replaces whatever text the title field holds instead of appending
        // to it.
        rule.onNodeWithTag("route-editor-title", useUnmergedTree = true).performTextReplacement("西湖半日")
        tap("route-editor-save")
        rule.waitForBriefText("路线已保存")
        // The saved message has to disappear before the publish step, so the publish message
        // awaited next is a new one.
        rule.waitForBriefTextToGo("路线已保存")
        // Publish sits behind the page's overflow menu.
        tap("route-page-more")
        tap("route-editor-publish")
        rule.waitForBriefText("路线已发布")

        // Read with forceRefresh so the backend's list is used. The single route must carry the
        // entered name and a non-null publish time.
        val mine = runBlocking { container.routeRepository.getMyTravelRoutes(forceRefresh = true) }.items
        assertEquals(listOf("西湖半日"), mine.map { it.name })
        assertEquals(true, mine.single().publishedAtUtc != null)
    }

    @Test
    fun homeRouteCardOpensTheDetailWhereLikingAsksForLogin() {
        tap("first-launch-privacy-accept")
        // Signed out: the first card in route mode opens a detail with the title BackendStub
        // returns, and liking it brings up the login overlay.
        tap("home-mode-route")
        tap("home-route-card-0")
        waitFor(hasTestTag("route-detail-screen"))
        waitFor(hasText("杭州西湖两日经典线"))

        tap("route-detail-like")
        waitFor(hasTestTag("login-overlay"))
    }

    @Test
    fun aSignedInReaderReportsAndSharesAPublicRoute() {
        tap("first-launch-privacy-accept")
        signIn()
        tap("home-mode-route")
        tap("home-route-card-0")
        waitFor(hasText("杭州西湖两日经典线"))

        tap("route-page-more")
        tap("route-detail-overflow-report")
        waitFor(hasText("垃圾广告")) // submit is enabled once the reasons are in
        tap("safety-report-submit")
        // The report must reach the server with targetType 1 before the confirmation message is
        // checked.
        rule.waitUntil(10_000) { backend.safetyReports().isNotEmpty() }
        assertEquals(1, backend.safetyReports().single().targetType)
        rule.waitForBriefText("举报已提交，我们会尽快处理")

        // The overflow menu is opened again for sharing, which must show the share sheet.
        tap("route-page-more")
        tap("route-detail-overflow-share")
        waitFor(hasTestTag("share-sheet"))
    }
}

/** A Home feed route associated with a trip of mine from its detail's menu; a class of its own, as it signs in past the privacy notice. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RouteTripAssociationTest {
    private val requests = CopyOnWriteArrayList<String>()
    private val backend = BackendStub(log = { requests += it }).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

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

    @Test
    fun publicRouteIsAssociatedWithATripOfMine() {
        tap("first-launch-privacy-accept")
        // Creates the trip in the same blocking call as the login, so its id is in hand for the
        // trip option's tag below.
        val tripId = runBlocking {
            val phone = "13800000000"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
            container.tripRepository.createMyTrip(CreateTravelTripRequest(name = "杭州周末", startDate = "2026-05-18", endDate = "2026-05-19", joinPolicy = 1))
        }
        rule.waitForConsentCheck(requests)
        tap("home-mode-route")
        tap("home-route-card-0")
        waitFor(hasText("杭州西湖两日经典线"))
        // The backend takes references to the user's own or favourite routes.
        tap("route-detail-favorite")
        // The favourite message must come and then go before the overflow menu is opened.
        rule.waitForBriefText("已收藏路线")
        rule.waitForBriefTextToGo("已收藏路线")

        tap("route-page-more")
        tap("route-detail-overflow-associate")
        // The association sheet tags each trip option with the trip's id.
        tap("content-trip-association-$tripId")
        rule.waitForBriefText("已关联到「杭州周末」")
        // The link is checked on the backend: the trip's route references must name exactly this
        // one route.
        val references = runBlocking { container.tripRepository.getMyTripRouteReferences(tripId, forceRefresh = true) }
        assertEquals(listOf("杭州西湖两日经典线"), references.map { it.routeName })
    }
}

/** A shared route link opens that route's detail over Home. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RouteShareLinkTest {
    /**
     * There is no request log here, since this test never signs in or waits for the consent check.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    /**
     * An empty rule, because ActivityScenario below launches MainActivity with the link intent and
     * the rule then finds its compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    @Test
    fun shareRoutesLinkOpensThePublicRoute() {
        // setClass sends the VIEW intent straight to MainActivity instead of relying on intent
        // resolution.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("triptz://share/routes/dali-erhai-3d"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // use closes the scenario at the end. The privacy notice still has to be accepted first,
        // and only after that does the linked route's title show on the detail screen.
        ActivityScenario.launch<MainActivity>(link).use {
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("first-launch-privacy-accept")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("first-launch-privacy-accept").performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("大理洱海三日环线"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("route-detail-screen").assertExists()
        }
    }
}
