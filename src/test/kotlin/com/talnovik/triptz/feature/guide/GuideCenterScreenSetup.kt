/*
 * Gives the guide-centre Compose tests a running BackendStub, an AppContainer pointed at it, and
 * helpers that build accounts and bookings through the app's own repositories. Only one session is
 * current at a time, because each helper that signs in replaces it. Callers therefore order their
 * steps: the buyer's paidBooking first, then approvedGuide, so the guide is the signed-in user
 * when a screen loads. openCentreAsGuide adds the UI step: it sets the centre's content and taps
 * one menu entry. stop closes the backend and removes the URL property after every test.
 */
package com.talnovik.triptz.feature.guide

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule

/**
 * The guide centre tests' setup: an approved guide (林向导), a paid booking with them, and for the menu screens
 * the centre's home (GuideApplicationFlow → GuideCenterFlow) with a menu entry tapped.
 */
@OptIn(ExperimentalTestApi::class)
abstract class GuideCenterScreenSetup {
    /**
     * Started while the instance is built, so its baseUrl exists before container is initialised
     * just below; the empty log lambda drops its output.
     */
    protected val backend = BackendStub(log = {}).start()
    /**
     * Kotlin initialises properties in declaration order. The keystore install and the base-URL
     * property therefore both happen before AppContainer is constructed, so the container is built
     * with the backend's URL in place.
     */
    protected val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }

    /**
     * With StandardTestDispatcher, composition coroutines are queued rather than run at once, and
     * the rule's waits advance them.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * Clearing the property keeps this backend's URL from leaking into a container built by a
     * later test.
     */
    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Polls the unmerged tree, so tags on children of merged nodes are found, until a node matches
     * or 10 seconds pass. On timeout waitUntil throws, which fails the test.
     */
    protected fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits first, then invokes the node's OnClick semantics action directly instead of a touch
     * gesture. onNodeWithTag fails if the tag matches more than one node.
     */
    protected fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * performTextReplacement replaces the field's whole text. It searches the merged tree, unlike
     * tap.
     */
    protected fun type(tag: String, text: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag).performTextReplacement(text)
    }

    /**
     * SMS code, then required consents, then login with every consent revision, then markLoggedIn.
     * The `!!` fails the call if the backend recorded no code for this phone.
     */
    protected fun signIn(phone: String) = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id)
    }

    /** The guide's account: an application with its papers, approved as 林向导 by the platform. */
    protected fun approvedGuide(phone: String) = runBlocking {
        // Signing in first makes the uploads and the application belong to this phone's account.
        signIn(phone)
        val repo = container.guideRepository
        // Both papers are one-byte uploads; only their returned fileIds are used, in the request
        // below.
        val identity = repo.uploadMyGuideAsset("application-identity-document", "id.jpg", "image/jpeg", byteArrayOf(1), null)
        val record = repo.uploadMyGuideAsset("application-criminal-record-document", "record.pdf", "application/pdf", byteArrayOf(1), null)
        repo.applyGuide(
            ApplyGuideRequest(
                displayName = "林向导", bio = "西湖讲解", contactPhone = phone, serviceRegionCodes = listOf("330106"),
                languageCodes = listOf("mandarin"), identityDocumentFileIds = listOf(identity.fileId),
                criminalRecordDocumentFileIds = listOf(record.fileId), deferServiceSetup = true,
            ),
        )
        // Approval happens on the backend side, under the slug that paidBooking books. That is how
        // a booking made before this call shows up in the guide's provider list.
        backend.approveGuideApplication(phone, "lin-westlake")
    }

    /** The guide's account, approved as 林向导, on the centre's home; then the menu entry [menuTag]. */
    protected fun openCentreAsGuide(phone: String, menuTag: String) {
        // The guide's session is current before any content is set.
        approvedGuide(phone)
        // The destination is kept in state so the flow's navigation callback can replace it and
        // trigger recomposition. When it is null, nothing is shown.
        val destination = mutableStateOf<GuideApplicationDestination?>(GuideApplicationDestination.Center(GuideCenterDestination.Home))
        rule.setContent {
            TriptzTheme {
                destination.value?.let {
                    GuideApplicationFlow(container.guideRepository, container.regionRepository, it) { next -> destination.value = next }
                }
            }
        }
        // tap waits for the menu entry to appear after the home content composes.
        tap(menuTag)
    }

    /** A buyer books two hours with 林向导 (with [packages]) and pays; returns the booking. */
    protected fun paidBooking(phone: String, packages: List<GuideBookingPackageSelectionRequest> = emptyList()): GuideBookingDetail = runBlocking {
        // The buyer stays the current session when this returns.
        signIn(phone)
        // The slot is two days ahead on the Shanghai calendar, from 01:00 to 03:00 UTC, which is
        // 09:00 to 11:00 at UTC+8: two hours.
        val day = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(2)
        val guide = container.guideRepository.getOpenGuideDetail("lin-westlake", forceRefresh = true)
        // Takes the first provider the backend lists; its id, scene and channel type go into the
        // request.
        val provider = container.paymentRepository.getProviders().first()
        // A fresh random clientRequestNo makes every call a distinct request.
        val booking = container.guideRepository.createGuideBooking(
            CreateGuideBookingRequest(
                guideProfileId = guide.id, startAtUtc = "${day}T01:00:00Z", endAtUtc = "${day}T03:00:00Z", packageSelections = packages,
                paylinkProviderConfigId = provider.id, scene = provider.scene, channelType = provider.channelType,
                clientRequestNo = UUID.randomUUID().toString(), terminal = "android",
            ),
        ).booking
        // The backend marks the booking paid directly, so no payment screen is involved.
        backend.markGuideBookingPaid(booking.bookingNo)
        booking
    }
}
