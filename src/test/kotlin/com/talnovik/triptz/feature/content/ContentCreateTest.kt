package com.talnovik.triptz.feature.content

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Writing a post through ContentCreateScreen against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContentCreateTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val backend = BackendStub(log = {}).start()
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    @Test
    fun publishedPostIsFoundInMyContents() {
        runBlocking {
            val phone = "13800000000"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
        var closed = false
        rule.setContent {
            TriptzTheme {
                ContentCreateScreen(container.contentRepository, container.regionRepository, onBack = { closed = true })
            }
        }

        // Publishing waits for both a title and a body.
        rule.onNodeWithTag("content-create-title").performTextInput("灵隐寺的清晨")
        rule.onNodeWithTag("content-create-publish").assertIsNotEnabled()
        rule.onNodeWithTag("content-create-body").performTextInput("七点进寺，香客还少，飞来峰的石刻看得很清楚。")
        rule.onNodeWithTag("content-create-publish").performClick()

        rule.waitUntil(10_000) { closed }
        val mine = runBlocking { container.contentRepository.getMyCmsContents(forceRefresh = true) }.items
        assertEquals(listOf("灵隐寺的清晨"), mine.map { it.title })
        assertEquals(2, mine.single().status)
    }
}
