/*
 * Runs warmOpenFreeMapResourcesIfAllowed and OpenFreeMapResourceInterceptor against
 * OpenFreeMapStub, whose base URL reaches the app through a system property set when the test
 * instance is built. The first class checks two things. Warm-up fills an OpenFreeMapResourceCache
 * that the interceptor then serves from, and nothing is fetched without privacy consent. The
 * second class launches MainActivity with the backend stub's map config switched to OpenFreeMap.
 * It checks that the six style resources are requested only after the privacy prompt is accepted.
 */
package com.talnovik.triptz.ui.map.maplibre

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.feature.config.MapLibreRouteMapRuntimeConfig
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.stubs.openfreemap.OpenFreeMapStub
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

/** The OpenFreeMap warm-up and the page's resource path over OkHttp, against the OpenFreeMap stand-in. */
@RunWith(RobolectricTestRunner::class)
class OpenFreeMapWarmupTest {
    /**
     * Started in the initializer so the property is set before anything in the test resolves the
     * OpenFreeMap base URL.
     */
    private val tiles = OpenFreeMapStub().start().also {
        System.setProperty(AppContainer.OpenFreeMapBaseUrlProperty, it.baseUrl)
    }
    /**
     * A new cache per test instance, so warmed entries never carry over between tests.
     */
    private val cache = OpenFreeMapResourceCache()
    /**
     * MapLibre is enabled at both levels with the openfreemap source, the config under which
     * warm-up fetches anything.
     */
    private val openFreeMap = RouteMapRuntimeConfig(
        provider = "maplibre",
        enabled = true,
        maplibre = MapLibreRouteMapRuntimeConfig(enabled = true, source = "openfreemap"),
    )

    @After
    fun stop() {
        tiles.close()
        System.clearProperty(AppContainer.OpenFreeMapBaseUrlProperty)
    }

    private fun warm(hasConsent: Boolean) = runBlocking {
        // isUiTestShell stays false, leaving consent as the only input the tests vary.
        warmOpenFreeMapResourcesIfAllowed(openFreeMap, hasPrivacyConsent = hasConsent, isUiTestShell = false, cache = cache)
    }

    @Test
    fun warmupFetchesTheStyleResourcesOnceAndTheCacheServesThePage() {
        // The result is compared as a whole, 6 and 6, and the stub saw exactly six requests, one
        // per style resource.
        assertEquals(OpenFreeMapWarmupResult(6, 6), warm(hasConsent = true))
        assertEquals(6, tiles.requestedPaths.size)

        // Passing transport = null still lets the interceptor fetch: the tile that was not warmed
        // is requested from the stub, as the path check below shows.
        val interceptor = OpenFreeMapResourceInterceptor(transport = null, cache = cache)
        assertEquals(200, interceptor.intercept(MAPLIBRE_OPENFREEMAP_TILEJSON_URL).statusCode)
        val tile = interceptor.intercept("https://tiles.openfreemap.org/planet/${tiles.release}/4/13/6.pbf")
        assertEquals("application/vnd.mapbox-vector-tile", tile.mimeType)
        // Responses allow the app asset origin, so the page is allowed to read them.
        assertEquals(MAPLIBRE_APP_ASSET_ORIGIN, tile.responseHeaders["Access-Control-Allow-Origin"])
        assertTrue(tile.data.readBytes().decodeToString().contains("杭州"))
        // The TileJSON came from the cache, so the only request after the six warm-up ones is the
        // tile.
        assertEquals(listOf("/planet/${tiles.release}/4/13/6.pbf"), tiles.requestedPaths.drop(6))
        interceptor.close()
    }

    @Test
    fun withoutConsentNothingIsFetchedAndAFailedResourceAnswers503() {
        // Without consent, warm-up reports zero for both counts and sends no request.
        assertEquals(OpenFreeMapWarmupResult(0, 0), warm(hasConsent = false))
        assertTrue(tiles.requestedPaths.isEmpty())

        val failures = mutableListOf<String>()
        // No cache, and the stub is closed before the request, so the fetch cannot succeed.
        val interceptor = OpenFreeMapResourceInterceptor(transport = null, cache = null, onResourceUnavailable = { failures += it })
        tiles.close()
        // The failed fetch is answered with 503 and reported once by family name.
        assertEquals(503, interceptor.intercept("https://tiles.openfreemap.org/sprites/ofm_f384/ofm.json").statusCode)
        assertEquals(listOf("MAPLIBRE_RESOURCE_SPRITE"), failures)
    }
}

/** The shell warms OpenFreeMap's style resources once consent is given and the backend's map config picks MapLibre over it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class OpenFreeMapShellWarmupTest {
    private val tiles = OpenFreeMapStub().start().also {
        System.setProperty(AppContainer.OpenFreeMapBaseUrlProperty, it.baseUrl)
    }
    private val backend = BackendStub(log = {}).start().also {
        // Makes the backend stub's route map config pick MapLibre over OpenFreeMap, the condition
        // under which the shell warms resources.
        it.routeMapOnOpenFreeMap = true
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @After
    fun stop() {
        backend.close()
        tiles.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
        System.clearProperty(AppContainer.OpenFreeMapBaseUrlProperty)
    }

    @Test
    fun theStyleResourcesAreFetchedOnlyAfterConsent() {
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("first-launch-privacy-accept")).fetchSemanticsNodes().isNotEmpty() }
        // Nothing is fetched while the privacy prompt is still showing.
        assertTrue(tiles.requestedPaths.isEmpty())
        rule.onNodeWithTag("first-launch-privacy-accept").performClick()
        // Accepting consent starts the warm-up, which must reach exactly six requests within ten
        // seconds.
        rule.waitUntil(10_000) { tiles.requestedPaths.size == 6 }
    }
}
