/*
 * Uploads a profile avatar by answering the picker from the test itself. An ActivityResultRegistry
 * answers every launch with a content Uri, a ContentProvider reports that Uri's type, and PNG
 * bytes are registered with the shadow content resolver for the same Uri. The test signs in, opens
 * the editor, taps the avatar, waits for the uploaded notice, saves, and then polls the server
 * profile until it has an avatar. The provider must be registered and the bytes in place before
 * the screen is shown.
 */
package com.talnovik.triptz.feature.profile

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The profile editor's avatar, picked and uploaded to the backend stand-in (alone in its class: the picked image outlives one test). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileAvatarTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val backend = BackendStub(log = {}).start()
    /**
     * The base URL property is set after the stub starts and before the container is constructed.
     */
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

    private fun signIn() = runBlocking {
        val phone = "13800000002"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
    }

    /**
     * The authority must equal PickedImageProvider.Authority so that the resolver routes this
     * Uri's type lookup to that provider.
     */
    private val pickedImage = Uri.parse("content://${PickedImageProvider.Authority}/avatar.png")

    /** The system picker's answer: [pickedImage]. */
    private val pickerRegistry = object : ActivityResultRegistry() {
        // Whatever the contract or input, the launch is answered at once with pickedImage.
        // dispatchResult hands it to the callback registered under requestCode.
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, pickedImage)
        }
    }

    private fun showProfile() {
        signIn()
        rule.setContent {
            // This is provided through LocalActivityResultRegistryOwner, so launchers created
            // inside ProfileScreen register with pickerRegistry rather than with an activity's
            // registry.
            val pickerOwner = object : ActivityResultRegistryOwner {
                override val activityResultRegistry = pickerRegistry
            }
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerOwner) {
                TriptzTheme {
                    with(container) {
                        ProfileScreen(
                            appDocumentRepository, profileRepository, membershipRepository, messageRepository, orderRepository,
                            paymentRepository, regionRepository, routeRepository, feedbackRepository, safetyRepository, null,
                            contentRepository, homeRepository, tripRepository, guideRepository, imRepository, null, 0L, {}, true,
                            {}, {}, { _, _ -> }, {}, {}, {}, 0.dp, {},
                        )
                    }
                }
            }
        }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo brings the node into view inside a scrollable parent. It throws when
        // there is no such parent, and runCatching swallows that before the click.
        rule.onNodeWithTag(tag, useUnmergedTree = true).apply { runCatching { performScrollTo() } }.performClick()
    }

    @Test
    fun pickedAvatarIsUploadedAndSaved() {
        // Registers the provider under its authority before anything asks the resolver about
        // pickedImage.
        Robolectric.setupContentProvider(PickedImageProvider::class.java, PickedImageProvider.Authority)
        // A 4 by 4 bitmap compressed to PNG at quality 100 gives a small, valid image in memory.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The shadow resolver returns this stream when pickedImage is opened. A
        // ByteArrayInputStream can be read through only once.
        shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStream(pickedImage, ByteArrayInputStream(png.toByteArray()))
        showProfile()
        tap("profile-settings-button")
        tap("profile-settings-edit")
        tap("profile-editor-avatar")
        waitFor("已上传，保存后生效")
        tap("profile-editor-save")
        // forceRefresh reads the profile from the server on every poll, so the avatar must have
        // been saved there, not only shown on screen.
        rule.waitUntil(10_000) { runBlocking { container.profileRepository.getMyProfile(forceRefresh = true) }.avatar != null }
    }
}

/** Names the picked file's type, as a gallery app would behind the picker; its bytes are registered with the resolver. */
class PickedImageProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every Uri is reported as PNG, whatever its path.
     */
    override fun getType(uri: Uri) = "image/png"
    /**
     * Queries get no cursor, and the write methods change nothing.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val Authority = "com.talnovik.triptz.test.picked"
    }
}
