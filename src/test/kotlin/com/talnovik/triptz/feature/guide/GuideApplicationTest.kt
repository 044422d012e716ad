/*
 * Holds two tests for the guide application. GuideApplicationTest launches MainActivity against a
 * BackendStub, signs in by calling the container's repositories directly, and checks that the
 * Profile shortcut for a user with no application shows the intro with its apply button.
 * GuideApplicationRulesTest calls validateGuideApplicationForm as a plain function, with no UI or
 * backend. It checks that a complete input produces no field errors, and that four specific broken
 * fields produce exactly four error keys.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

/** The guide application entry on the profile tab, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GuideApplicationTest {
    /**
     * Runs during construction, before the rule launches the activity, so the base URL property
     * and the key store replacement are in place before the app starts.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Only valid once the rule has launched the activity, because it reads the application from
     * rule.activity.
     */
    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Polls for up to 10 seconds on the unmerged tree and throws a timeout if no node matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Uses the first unmerged match for both the optional scroll and the click, so repeated tags
     * do not make onNode fail. Pass scroll for nodes that may be off-screen in a lazy or scrolling
     * container.
     */
    private fun tap(tag: String, scroll: Boolean = false) {
        waitFor(hasTestTag(tag))
        val node = rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).onFirst()
        if (scroll) node.performScrollTo()
        node.performClick()
    }

    @Test
    fun profileShortcutOpensTheApplicationIntro() {
        tap("first-launch-privacy-accept")
        // The SMS code is read back from the stub, and markLoggedIn stores the tokens the app's
        // screens use after this point.
        runBlocking {
            val phone = "13800000005"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id)
        }
        tap("tab-profile")
        tap("profile-shortcut-guide-application")
        // No application yet, so the intro stays and offers to apply.
        waitFor(hasTestTag("guide-center-intro-apply"))
        // Both checks wait rather than assert, because the intro's content appears only after the
        // application status has loaded.
        waitFor(hasText("你需要准备"))
    }
}

/** The application form's checks, run before anything is sent. */
class GuideApplicationRulesTest {
    /**
     * The defaults form a valid application: an 11-digit phone, one identity file, one
     * criminal-record file and one region code. The optional text fields are left blank, and the
     * first assertion shows that blanks there are accepted.
     */
    private fun input(phone: String = "13800000000", identity: Int = 1, criminal: Int = 1, regions: List<String> = listOf("330100")) =
        GuideApplicationValidationInput(
            displayName = "阿青", slug = "", bio = "简介", hourlyRate = "", currency = "", minHours = "", maxHours = "",
            leadTime = "", partySize = "", phone = phone, timeZoneId = "", selectedRegionCodes = regions,
            selectedLanguageCodes = listOf("mandarin"), identityFileCount = identity, criminalRecordFileCount = criminal,
        )

    @Test
    fun applicationFormRules() {
        assertEquals(emptyMap<String, String>(), validateGuideApplicationForm(input()).fieldErrors)
        // Only the four overridden fields differ from the valid input, so the key set must be
        // exactly these four: a 7-digit phone, zero identity files, zero criminal-record files,
        // and a region list holding only whitespace.
        assertEquals(
            setOf(GuideFormFieldKeys.Phone, GuideFormFieldKeys.IdentityFiles, GuideFormFieldKeys.CriminalRecordFiles, GuideFormFieldKeys.RegionCodes),
            validateGuideApplicationForm(input(phone = "1380000", identity = 0, criminal = 0, regions = listOf(" "))).fieldErrors.keys,
        )
    }
}
