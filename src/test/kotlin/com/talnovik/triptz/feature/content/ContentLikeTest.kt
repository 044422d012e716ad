/*
 * Runs MainActivity against a BackendStub, opens the WestLake feed item signed in, likes it, and
 * waits for the count to go from 960 to 961. The helpers follow the other detail tests: the
 * semantics-action tap, an unmerged-tree wait, and a signIn through the repositories. The like
 * test stops the test clock before it ends.
 */
package com.talnovik.triptz.feature.content

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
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

/**
 * Liking a Home feed content in the app, against the backend stand-in. It has a JVM of its own: run
 * after the other detail tests in one JVM, the screen never went idle after the like.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContentLikeTest {
    /**
     * Runs while the test instance is built, before the rule launches MainActivity.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * A getter, since the application's container can be reached only through the launched
     * activity.
     */
    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    // The click action needs no position, so a node below the fold of the detail scroll is tapped too.
    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        rule.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Logs in through the repositories and stores the session, so the UI opened next is signed in.
     */
    private fun signIn() = runBlocking {
        val phone = "13800000000"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
    }

    /**
     * The 960 count comes from the backend, so once it shows, the detail has loaded and a like can
     * be counted against it.
     */
    private fun openWestLake(signedIn: Boolean) {
        tap(hasTestTag("first-launch-privacy-accept"))
        if (signedIn) signIn()
        waitFor(hasText(WestLake))
        rule.onAllNodes(hasText(WestLake))[0].performClick()
        waitFor(hasTestTag("public-content-detail"))
        // The like count comes with the detail from the backend.
        waitFor(hasText("960"))
    }

    @Test
    fun feedContentOpensItsDetailAndALikeCounts() {
        openWestLake(signedIn = true)

        // The like is sent through the semantics click, so the control need not be on screen.
        tap(hasTestTag("public-content-like"))

        // 961 is one more than the loaded 960, which shows that the like was applied.
        waitFor(hasText("961"))
        // After a like the screen keeps a timer going, so the auto-advancing test clock never lets
        // Compose idle at the end of the test; the clock is stopped here.
        rule.mainClock.autoAdvance = false
    }

    private companion object {
        /**
         * The title of the feed item the stub serves.
         */
        const val WestLake = "西湖环湖慢行：一天走完苏堤白堤"
    }
}
