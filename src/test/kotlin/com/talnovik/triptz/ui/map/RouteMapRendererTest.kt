/*
 * Covers three things: how resolveRouteMapScene picks a map provider from RouteMapRuntimeConfig,
 * how routeMapFallbackDescription adds the text-schedule note, and which RouteMapRenderer branch
 * is composed for a given config. The provider tests call the resolver directly with one marker
 * and a one-point route. The composition tests supply the config through
 * LocalRouteMapRuntimeConfig and tell the branches apart by test tag.
 */
package com.talnovik.triptz.ui.map

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RouteMapRendererTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    /**
     * The point uses the Tianditu coordinate reference, matching the provider that the enabled
     * configs are expected to resolve to.
     */
    private val stop = RouteMapPoint(120.15, 30.28, RouteCoordinateReference.Tianditu)
    private val markers = listOf(RouteMapMarker(id = "a", point = stop, title = "西湖"))

    /**
     * Resolves a scene for the fixed marker and route and keeps only the chosen provider.
     */
    private fun provider(config: RouteMapRuntimeConfig) =
        resolveRouteMapScene(config, markers, listOf(stop), null).provider

    @Test
    fun providerFollowsTheRuntimeConfig() {
        // A default-constructed config resolves to Unavailable.
        assertEquals(RouteMapResolvedProvider.Unavailable, provider(RouteMapRuntimeConfig()))
        // A key of only whitespace is treated as no key, so even an enabled Tianditu config
        // resolves to Unavailable.
        assertEquals(
            RouteMapResolvedProvider.Unavailable,
            provider(RouteMapRuntimeConfig(provider = "tianditu", enabled = true, apiKey = " ")),
        )
        assertEquals(
            RouteMapResolvedProvider.Tianditu,
            provider(RouteMapRuntimeConfig(provider = "tianditu", enabled = true, apiKey = "key")),
        )
        // An unusable MapLibre config falls back to Tianditu when a key exists, else to unavailable.
        assertEquals(
            RouteMapResolvedProvider.Tianditu,
            provider(RouteMapRuntimeConfig(provider = "maplibre", enabled = true, apiKey = "key")),
        )
        assertEquals(
            RouteMapResolvedProvider.Unavailable,
            provider(RouteMapRuntimeConfig(provider = "maplibre", enabled = true)),
        )
    }

    @Test
    fun unavailableDescriptionMentionsTheTextScheduleOnce() {
        // With the illustration shown, a message without the text-schedule note gets it appended,
        // and the full-width stop becomes a comma. A message that already contains the note comes
        // back unchanged. Without the illustration nothing is added.
        assertEquals("请稍后重试，文字日程仍可查看。", routeMapFallbackDescription("请稍后重试。", showIllustration = true))
        assertEquals("文字日程仍可查看。", routeMapFallbackDescription("文字日程仍可查看。", showIllustration = true))
        assertEquals("请稍后重试。", routeMapFallbackDescription("请稍后重试。", showIllustration = false))
    }

    /**
     * Composes the renderer once with the config provided through the composition local;
     * setContent may be called only once per test.
     */
    private fun show(config: RouteMapRuntimeConfig) = rule.setContent {
        CompositionLocalProvider(LocalRouteMapRuntimeConfig provides config) {
            RouteMapRenderer(markers = markers, unavailableTitle = "地图不可用")
        }
    }

    @Test
    fun disabledConfigShowsTheUnavailableState() {
        show(RouteMapRuntimeConfig())
        // The test tags name the composed branch, so the unavailable state and the Tianditu map
        // can be told apart.
        rule.onNodeWithTag("route-map-renderer-unavailable").assertExists()
        rule.onNodeWithText("地图不可用").assertExists()
    }

    @Test
    fun enabledTiandituConfigShowsTheTiandituMap() {
        show(RouteMapRuntimeConfig(provider = "tianditu", enabled = true, apiKey = "key"))
        rule.onNodeWithTag("route-map-renderer-tianditu").assertExists()
        // Taken together, these checks show the Tianditu branch replaces the unavailable state
        // rather than being drawn over it.
        rule.onNodeWithTag("route-map-renderer-unavailable").assertDoesNotExist()
    }
}
