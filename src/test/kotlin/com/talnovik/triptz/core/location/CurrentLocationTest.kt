package com.talnovik.triptz.core.location

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.stubs.tianditu.TiandituStub
import com.talnovik.triptz.ui.app.MainActivity
import com.talnovik.triptz.ui.map.LocalRouteMapCurrentLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A fix at [longitude], [latitude] that the device's network provider reports now. */
internal fun deviceAt(application: Application, longitude: Double, latitude: Double) {
    val locationManager = shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    locationManager.setLastKnownLocation(
        LocationManager.NETWORK_PROVIDER,
        Location(LocationManager.NETWORK_PROVIDER).apply {
            this.longitude = longitude
            this.latitude = latitude
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )
}

/**
 * The city resolver and the "my location" snapshot, with Robolectric's location manager as the
 * device and the Tianditu stand-in as the reverse geocoder; and the remembered permission denial.
 */
@RunWith(RobolectricTestRunner::class)
class CurrentLocationTest {
    private val application: Application = ApplicationProvider.getApplicationContext()
    private val tianditu = TiandituStub().start()
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.TiandituApiBaseUrlProperty, tianditu.baseUrl)
        AppContainer(application).also { it.privacyConsentStore.updateConsent(true) }
    }
    private val locationManager = shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val store = RouteMapCurrentLocationStore()

    @After
    fun stop() {
        tianditu.close()
        System.clearProperty(AppContainer.TiandituApiBaseUrlProperty)
    }

    /** Runs the resolver off the main thread while the test keeps the main looper turning for its callbacks. */
    private fun resolve(): ResolvedCity? {
        val result = CoroutineScope(Dispatchers.IO).async {
            resolveCurrentCity(application, tianditu.apiKey, container.tiandituWebService, null, null, store)
        }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }

    @Test
    fun grantedLocationResolvesTheCityAndCapturesTheSnapshot() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        deviceAt(application, 120.1487, 30.2425)

        assertEquals(ResolvedCity(name = "杭州", code = "330100", fullName = "浙江省 / 杭州市"), resolve())
        val snapshot = store.freshSnapshot()!!
        assertEquals(RouteCoordinateReference.Wgs84, snapshot.coordinate.reference)
        assertEquals(30.2425, snapshot.coordinate.latitude, 1e-6)
    }

    @Test
    fun withoutPermissionOrProviderNothingIsResolvedOrCaptured() {
        deviceAt(application, 120.1487, 30.2425)
        assertNull(resolve())

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertNull(resolve())
        assertNull(store.freshSnapshot())
        assertTrue(tianditu.requestedPaths.isEmpty())
    }

    @Test
    fun snapshotExpiresAfterFiveMinutesAndAClearOutrunsAStaleUpdate() {
        var now = 1_000L
        val clockedStore = RouteMapCurrentLocationStore { now }
        val here = RouteCoordinate(longitude = 102.7056, latitude = 25.0497, reference = RouteCoordinateReference.Wgs84)
        val generation = clockedStore.currentGeneration()
        assertTrue(clockedStore.updateIfCurrent(generation, here))
        assertFalse(clockedStore.updateIfCurrent(generation, here.copy(reference = RouteCoordinateReference.Gcj02)))
        now += RouteMapCurrentLocationMaxAgeMillis
        assertEquals(here.latitude, clockedStore.freshSnapshot()!!.coordinate.latitude, 1e-6)
        now += 1
        assertNull(clockedStore.freshSnapshot())

        clockedStore.clear()
        assertFalse(clockedStore.updateIfCurrent(generation, here))
        assertNull(clockedStore.snapshot.value)
    }

    @Test
    fun explicitDenialIsRememberedUntilCleared() {
        LocationPermissionRequestStore(application).markExplicitlyDenied()
        assertTrue(LocationPermissionRequestStore(application).hasBeenExplicitlyDenied())
        LocationPermissionRequestStore(application).clearDenialHistory()
        assertFalse(LocationPermissionRequestStore(application).hasBeenExplicitlyDenied())
    }
}

/** The app's located position reaches the route maps: a route detail's map is composed with it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RouteMapCurrentLocationTest {
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    private fun tap(tag: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    /** The position the map under [tag] is composed with; no semantics carries it, the map page gets it. */
    private fun mapLocation(tag: String): RouteCoordinate? {
        val node = rule.onNodeWithTag(tag, useUnmergedTree = true).fetchSemanticsNode().layoutInfo
        val locals = node.javaClass.getMethod("getCompositionLocalMap").invoke(node) as CompositionLocalMap
        return locals[LocalRouteMapCurrentLocation]
    }

    @Test
    fun locatedPositionReachesTheRouteDetailMap() {
        val application: Application = ApplicationProvider.getApplicationContext()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        deviceAt(application, 120.1487, 30.2425)
        tap("first-launch-privacy-accept")
        tap("home-mode-route")
        tap("home-route-card-0")
        rule.waitUntil(10_000) { mapLocation("route-map-background") != null }
        assertEquals(30.2425, mapLocation("route-map-background")!!.latitude, 1e-3)
    }
}

/** Signed in, Home's 使用定位 switches the region to the located city once the dialogs are answered as on a device. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SignedInHomeLocationTest {
    private val tianditu = TiandituStub().start()
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        it.routeMapApiKey = tianditu.apiKey
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
        System.setProperty(AppContainer.TiandituApiBaseUrlProperty, tianditu.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        tianditu.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
        System.clearProperty(AppContainer.TiandituApiBaseUrlProperty)
    }

    /** The system's dialog returns its answer to the app's newest permission request, once it has asked for [permission]. */
    private fun answer(permission: String, granted: Boolean) {
        val activity = shadowOf(rule.activity)
        rule.waitUntil(10_000) { activity.lastRequestedPermission?.requestedPermissions?.contains(permission) == true }
        val request = activity.lastRequestedPermission
        val results = IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        activity.internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results),
        )
    }

    @Test
    fun signedInUseLocationSwitchesHomeToTheLocatedCity() {
        val application: Application = ApplicationProvider.getApplicationContext()
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("first-launch-privacy-accept")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("first-launch-privacy-accept").performClick()
        val container = (rule.activity.application as TriptzApplication).getAppContainer()
        runBlocking {
            container.authRepository.sendSmsCode("13800000000")
            val consents = container.authRepository.getRequiredConsents().map { it.revisionId }
            val result = container.authRepository.login("13800000000", backend.lastSmsCode("13800000000")!!, consents)
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
        answer(Manifest.permission.POST_NOTIFICATIONS, granted = false)
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("home-location-permission-purpose-action")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("home-location-permission-purpose-action").performClick()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        deviceAt(application, 120.16, 30.25)
        answer(Manifest.permission.ACCESS_FINE_LOCATION, granted = true)
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("home-region-trigger") and hasText("杭州市")).fetchSemanticsNodes().isNotEmpty() }
    }
}
