/*
 * Runs the Tianditu web service client that AppContainer builds against a local TiandituStub
 * server under Robolectric, covering search, reverse geocoding, routing and the codes of failed
 * calls. Each test instance starts its own server and sets the base-URL system property before
 * constructing the container, then grants privacy consent. stop() closes the server and clears the
 * property, so the next instance starts without it. errorCode runs a suspend call and returns the
 * code of the TiandituServiceException it throws.
 */
package com.talnovik.triptz.core.map.tianditu

import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.stubs.tianditu.TiandituStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Tianditu web service client as AppContainer builds it, against the Tianditu stand-in. */
@RunWith(RobolectricTestRunner::class)
class TiandituWebServiceTest {
    private val tianditu = TiandituStub().start()
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.TiandituApiBaseUrlProperty, tianditu.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext()).also { it.privacyConsentStore.updateConsent(true) }
    }
    /**
     * A container without a web service makes checkNotNull throw while the test instance is being
     * built, not later inside each test.
     */
    private val service = checkNotNull(container.tiandituWebService)
    private val key = tianditu.apiKey
    private val hangzhou = TiandituSearchBounds(119.9, 30.1, 120.4, 30.4)

    @After
    fun stop() {
        tianditu.close()
        System.clearProperty(AppContainer.TiandituApiBaseUrlProperty)
    }

    private fun point(longitude: Double, latitude: Double) =
        TiandituServicePoint(longitude, latitude, RouteCoordinateReference.Tianditu)

    /**
     * JUnit's fail() is declared to return void, so the extra throw gives the try branch the
     * Nothing type the expression needs. Its AssertionError passes the catch, which takes only
     * TiandituServiceException.
     */
    private fun errorCode(block: suspend () -> Unit): TiandituServiceErrorCode = try {
        runBlocking { block() }
        fail("expected a TiandituServiceException")
        throw AssertionError()
    } catch (error: TiandituServiceException) {
        error.code
    }

    @Test
    fun searchFindsPlacesByNameInsideTheViewAndResolvesTheirCity() = runBlocking {
        val result = service.search(key, TiandituSearchRequest("西湖", hangzhou, zoom = 12.0))
        val item = result.items.single()
        assertEquals("西湖", item.title)
        assertEquals("330100", item.cityCode)
        assertEquals("杭州市", item.cityName)
        assertEquals(120.1487, item.point.longitude, 1e-9)

        // Outside the view nothing matches; around a point the nearby search finds it.
        val elsewhere = TiandituSearchBounds(100.0, 25.0, 101.0, 27.0)
        assertTrue(service.search(key, TiandituSearchRequest("西湖", elsewhere, zoom = 12.0)).items.isEmpty())
        // With aroundPoint set, the same far-off bounds still give one hit, the temple near
        // 120.10, 30.24, as the only title.
        val nearby = service.search(key, TiandituSearchRequest("灵隐", elsewhere, 12.0, aroundPoint = point(120.10, 30.24)))
        assertEquals(listOf("灵隐寺"), nearby.items.map { it.title })
    }

    @Test
    fun reverseGeocodeNamesTheNearestPlaceAndItsCity() = runBlocking {
        val result = service.reverseGeocode(key, point(120.102, 30.241))
        assertEquals("灵隐寺", result.poiName)
        assertEquals("330100", result.cityCode)
        assertEquals("杭州市", result.cityName)
        assertEquals("浙江省", result.provinceName)
    }

    @Test
    fun drivingRoutePassesEveryStopInOrder() = runBlocking {
        val stops = listOf(point(120.1487, 30.2425), point(120.1693, 30.2437), point(120.1012, 30.2408))
        val route = service.drivingRoute(key, TiandituDrivingRouteRequest(stops))
        assertEquals(stops.first(), route.points.first())
        assertEquals(stops.last(), route.points.last())
        // Membership uses equality, so every stop must appear as an exact point of the route, not
        // just a point near it.
        assertTrue(stops.all { it in route.points })
        assertTrue(route.distanceMeters!! > 1_000)
        val walking = service.drivingRoute(key, TiandituDrivingRouteRequest(stops, TiandituRouteTransportMode.Walking))
        // On foot, the same three stops must take longer than the driving route.
        assertTrue(walking.durationSeconds!! > route.durationSeconds!!)
    }

    @Test
    fun wrongKeyMissingConsentAndBadInputFailWithTheirCodes() {
        assertEquals(
            TiandituServiceErrorCode.PermissionDenied,
            errorCode { service.reverseGeocode("wrong-key", point(120.1, 30.2)) },
        )
        assertEquals(
            TiandituServiceErrorCode.InvalidRequest,
            errorCode { service.drivingRoute(key, TiandituDrivingRouteRequest(listOf(point(120.1, 30.2)))) },
        )
        container.privacyConsentStore.updateConsent(false)
        assertEquals(
            TiandituServiceErrorCode.PrivacyConsentRequired,
            errorCode { service.search(key, TiandituSearchRequest("西湖", hangzhou, zoom = 12.0)) },
        )
        // Only the wrong-key reverse geocode reached the server. The one-stop route and the search
        // without consent were refused before any request went out.
        assertEquals(listOf("/geocoder"), tianditu.requestedPaths)
    }
}
