/*
 * Runs MainActivity against a BackendStub and opens the Home feed item titled WestLake.
 * openWestLake accepts the privacy gate, optionally signs in through the repositories, opens the
 * item, and waits for the detail and its like count of 960. The tests then post and report a
 * comment, share with the system chooser as the fallback, and check that reporting while signed
 * out opens the login overlay.
 */
package com.talnovik.triptz.feature.content

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A Home feed content opened in the app, against the backend stand-in: detail, comments, report, share (the like is in ContentLikeTest). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContentDetailFlowTest {
    /**
     * Runs while the test instance is built, before the rule launches MainActivity.
     */
    private val backend = BackendStub(log = {}).start().also {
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

    // The click action needs no position, so a node below the fold of the detail scroll is tapped too.
    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        // The action is sent to the first match in the merged tree.
        rule.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun signIn() = runBlocking {
        val phone = "13800000000"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
    }

    private fun openWestLake(signedIn: Boolean) {
        tap(hasTestTag("first-launch-privacy-accept"))
        if (signedIn) signIn()
        waitFor(hasText(WestLake))
        // The feed item is on screen, so a plain touch click works here.
        rule.onAllNodes(hasText(WestLake))[0].performClick()
        waitFor(hasTestTag("public-content-detail"))
        // The like count comes with the detail from the backend.
        waitFor(hasText("960"))
    }

    @Test
    fun postedCommentShowsAndCanBeReported() {
        openWestLake(signedIn = true)
        // Opens the comments panel, where the input and send controls live.
        tap(hasTestTag("public-content-comment"))
        waitFor(hasTestTag("public-content-comments"))

        rule.onNodeWithTag("public-content-comment-input").performTextInput("断桥清晨确实安静")
        rule.onNodeWithTag("public-content-comment-send").performClick()
        waitFor(hasText("断桥清晨确实安静"))

        // The content description picks the comment's own report control, not the one for the
        // post.
        tap(hasContentDescription("举报评论"))
        // The reasons load before submit works, so their text is awaited first.
        waitFor(hasText("垃圾广告")) // submit is enabled once the reasons are in
        tap(hasTestTag("safety-report-submit"))
        // The stub records each report it receives; the wait covers the asynchronous submit.
        rule.waitUntil(10_000) { backend.safetyReports().isNotEmpty() }
        val report = backend.safetyReports().single()
        assertEquals(2, report.targetType)
        // No reason was tapped, so the report carries whichever reason the sheet had selected,
        // which must be spam.
        assertEquals("spam", report.reasonCode)
        waitFor(hasText("举报已提交，我们会尽快处理"))
    }

    @Test
    fun shareWithoutWechatFallsBackToTheSystemChooser() {
        openWestLake(signedIn = false)
        tap(hasContentDescription("分享"))
        // The test expects no WeChat target to be available, so this tap falls back to a system
        // chooser.
        tap(hasTestTag("share-target-wechat-session"))

        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(WestLake, send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The link's path parameter is URL-encoded; it decodes to /share/cms/contents/ followed by
        // the content id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("?path=%2Fshare%2Fcms%2Fcontents%2F8f3c2a10-5b7e-4c1d-9a20-000000000001"))
    }

    @Test
    fun reportingSignedOutAsksForLogin() {
        openWestLake(signedIn = false)
        tap(hasContentDescription("举报"))
        // Reporting needs a session, so a signed-out tap opens the login overlay instead of the
        // report sheet.
        waitFor(hasTestTag("login-overlay"))
    }

    /**
     * The title of the feed item the stub serves, used both to find it and as the expected share
     * subject.
     */
    private companion object {
        const val WestLake = "西湖环湖慢行：一天走完苏堤白堤"
    }
}
