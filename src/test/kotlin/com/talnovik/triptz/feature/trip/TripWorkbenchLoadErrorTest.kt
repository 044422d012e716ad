/*
 * Launches the main activity with a view intent for a trip id the backend stub answers with 404,
 * after signing a user in directly through the app container's repositories, then drives the
 * workbench's error state by test tags. The stub is started and its base URL put in a system
 * property while the test instance is built, before the test body reads the container. stop closes
 * the stub and clears the property. The empty compose rule launches nothing itself and attaches to
 * whatever activity ActivityScenario starts.
 */
package com.talnovik.triptz.feature.trip

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A trip link whose workbench fails to load (404) shows the workbench's error banner, with retry and back; a class of its own. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripWorkbenchLoadErrorTest {
    /**
     * Field initialisers run before the rule and the test body, so the stub is listening and the
     * base URL property is set whenever the app reads it during the test.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }
    private val app = ApplicationProvider.getApplicationContext<TriptzApplication>()

    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Polls for up to 10 000 ms until at least one node matches, and fails the test on timeout.
     * The unmerged tree lets a tag on a child that Compose merged into its parent still match.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the tag first because screens arrive asynchronously, then clicks through the
     * OnClick semantics action instead of injecting a touch.
     */
    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun missingTripShowsTheErrorBannerWithRetryAndBack() {
        val container = app.getAppContainer()
        // Signs in without the UI: send a code, read it back from the stub's record, accept every
        // required consent revision, then give the tokens to the session manager so the launched
        // activity starts signed in.
        runBlocking {
            val phone = "13800000013"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id)
        }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("triptz://trips/no-such-trip")).setClass(app, MainActivity::class.java)
        // use closes the scenario when the block ends, even when a wait inside it times out.
        ActivityScenario.launch<MainActivity>(link).use {
            tap("first-launch-privacy-accept")
            // The retry asks again and lands on the banner again; back leaves for the trip list.
            tap("trip-workbench-error")
            waitFor(hasTestTag("trip-workbench-error"))
            tap("trip-workbench-back")
            // Passes once no node tagged trip-workbench remains, which shows that back left the
            // workbench.
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("trip-workbench"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        }
    }
}
