/*
 * Exercises RouteRepository and HomeRepository's route reads directly against BackendStub, with no
 * UI. It covers draft editing, publishing by share slug, likes and favourites, cover upload, save
 * validation and consent-gated place search. Each test signs in first, because these calls act as
 * the signed-in user. Refusals are checked only through runCatching and isFailure, without
 * inspecting the error.
 */
package com.talnovik.triptz.feature.route

import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user's routes through RouteRepository against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RouteRepositoryTest {
    private val backend = BackendStub(log = {}).start()
    /**
     * The key store and base URL are set before AppContainer is constructed so that the container
     * talks to this BackendStub.
     */
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }
    private val routes get() = container.routeRepository

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * This is the same repository-level sign-in as in the journey tests, with its own phone
     * number.
     */
    private fun signIn() = runBlocking {
        val phone = "13800000001"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
    }

    /**
     * Creates an empty draft, then saves its editor with one day group and one location placed in
     * that group, and returns the draft id. The location's groupId matches the group's id; the
     * last save test relies on a mismatch being refused.
     */
    private fun draftWithOneStop(): String = runBlocking {
        val id = routes.createMyTravelRouteDraft()
        routes.saveMyTravelRouteEditor(
            id,
            SaveTravelRouteEditorRequest(
                route = SaveTravelRouteEditorRouteRequest(name = "灵隐半日", infoTags = listOf("步行")),
                groups = listOf(SaveTravelRouteEditorGroupRequest("d1", "第一天", 1)),
                locations = listOf(
                    SaveTravelRouteEditorLocationRequest(
                        id = "l1", groupId = "d1", name = "灵隐寺", longitude = 120.1011, latitude = 30.2417,
                        coordinateReference = "wgs84", sort = 1,
                    ),
                ),
            ),
        )
        id
    }

    @Test
    fun savedDraftReadsBackAndPublishingSharesItBySlugUntilUnpublished() = runBlocking {
        signIn()
        val id = draftWithOneStop()
        val editor = routes.getMyTravelRouteEditor(id)
        assertEquals(listOf("l1"), editor.locations.map { it.id })
        assertEquals(listOf("步行"), editor.route.infoTags)

        // After publishing, the share slug comes from the user's own list, and the public detail
        // opened by that slug carries the saved name.
        routes.publishMyTravelRoute(id, 2)
        val slug = routes.getMyTravelRoutes().items.single().shareSlug
        assertEquals("灵隐半日", container.homeRepository.getOpenTravelRouteDetail(slug).name)

        routes.unpublishMyTravelRoute(id)
        // Because forceRefresh makes a new read, the failure shows the slug stopped resolving
        // after unpublishing, rather than an earlier result being reused.
        assertTrue(runCatching { container.homeRepository.getOpenTravelRouteDetail(slug, forceRefresh = true) }.isFailure)
        routes.deleteMyTravelRoute(id)
        // Deleting the route removes it from the user's list entirely.
        assertTrue(routes.getMyTravelRoutes().items.isEmpty())
    }

    @Test
    fun likeAndFavouriteAPublicRouteAndListFavourites() = runBlocking {
        signIn()
        // The route is liked and favourited by the id route-dl-erhai, and the like is read back as
        // isLiked on the detail fetched by the slug dali-erhai-3d.
        routes.setMyLikeTravelRoute("route-dl-erhai")
        routes.setMyFavoriteTravelRoute("route-dl-erhai")
        assertEquals(listOf("route-dl-erhai"), routes.getMyFavoriteTravelRoutes().items.map { it.id })
        assertTrue(container.homeRepository.getOpenTravelRouteDetail("dali-erhai-3d", forceRefresh = true).isLiked)

        routes.deleteMyFavoriteTravelRoute("route-dl-erhai")
        assertTrue(routes.getMyFavoriteTravelRoutes().items.isEmpty())
        // Only existing public routes can be liked.
        assertTrue(runCatching { routes.setMyLikeTravelRoute("no-such-route") }.isFailure)
    }

    @Test
    fun coverUploadIsMultipartAndSaveRejectsALocationOutsideTheDays() = runBlocking {
        signIn()
        val id = routes.createMyTravelRouteDraft()
        // The usage route is accepted and returns a non-blank url, whose fileId feeds the save
        // below. The usage poster is refused.
        val cover = routes.uploadMyTravelRouteCoverFile(id, "route", "cover.jpg", "image/jpeg", byteArrayOf(1, 2, 3))
        assertFalse(cover.url.isNullOrBlank())
        assertTrue(runCatching { routes.uploadMyTravelRouteCoverFile(id, "poster", "cover.jpg", "image/jpeg", byteArrayOf(1)) }.isFailure)

        val stray = SaveTravelRouteEditorRequest(
            route = SaveTravelRouteEditorRouteRequest(name = "路线", coverFileId = cover.fileId),
            groups = emptyList(),
            locations = listOf(SaveTravelRouteEditorLocationRequest(id = "l1", groupId = "nope", name = "x", longitude = 1.0, latitude = 1.0, sort = 1)),
        )
        // The only location points at group nope while the groups list is empty, so the save is
        // expected to fail.
        assertTrue(runCatching { routes.saveMyTravelRouteEditor(id, stray) }.isFailure)
    }

    @Test
    fun placeSearchGoesThroughTheConsentGatedGateway() = runBlocking {
        signIn()
        // A suspend lambda, so the same gateway search can run before and after consent with
        // identical arguments.
        val search = suspend {
            searchRoutePickerPlaces(RouteLocationPlaceProvider.Gateway, container.routeMapPlaceService, null, null, null, "灵隐")
        }
        // Without privacy consent the gateway search is refused.
        assertTrue(runCatching { search() }.isFailure)

        // Granting consent through the store is enough for the same call to return exactly one
        // place, and that place must also be persistable as a route location.
        container.privacyConsentStore.updateConsent(true)
        val found = search().single()
        assertEquals("灵隐寺", found.title)
        assertTrue(routeLocationPickerGatewayResultIsPersistable(found))
    }
}
