/*
 * Checks, through the real MainActivity, that a signed-in reader can report a guide from the
 * public detail and then open the share sheet. The rule launches the activity itself, so the
 * container is read from the running application, and signing in happens after the privacy prompt
 * while the app is up. The report is checked twice: on the backend's recorded reports and on the
 * confirmation text.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From a guide's public detail a signed-in reader reports the guide and opens the share sheet. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GuideReportShareTest {
    /**
     * Starts before the rule launches MainActivity, so the app's container gets this backend's
     * URL.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * A getter, not a stored value, because rule.activity exists only once the rule has launched
     * the activity.
     */
    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Taking the first of all matches tolerates a tag that appears more than once. The click goes
     * through the OnClick semantics action.
     */
    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onAllNodes(hasTestTag(tag))[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * The login runs against the app's live container, so the running UI picks up the new session.
     */
    private fun signIn() = runBlocking {
        val phone = "13800000000"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
    }

    @Test
    fun aSignedInReaderReportsAndSharesTheGuide() {
        tap("first-launch-privacy-accept")
        signIn()
        tap("tab-guide")
        tap("guide-card-lin-westlake")
        waitFor(hasText("2-6 小时"))
        tap("guide-report")
        // The reasons load asynchronously, and the submit button is enabled only once they are
        // shown.
        waitFor(hasText("垃圾广告")) // submit is enabled once the reasons are in
        tap("safety-report-submit")
        // Waits until the backend has recorded a report, since submission is asynchronous.
        rule.waitUntil(10_000) { backend.safetyReports().isNotEmpty() }
        // single fails unless exactly one report arrived. Its target type must be 5.
        assertEquals(5, backend.safetyReports().single().targetType)
        waitFor(hasText("举报已提交，我们会尽快处理"))

        tap("guide-detail-share")
        waitFor(hasTestTag("share-sheet"))
    }
}
