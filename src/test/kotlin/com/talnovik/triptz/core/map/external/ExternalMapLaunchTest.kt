package com.talnovik.triptz.core.map.external

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.ui.map.LocalRouteMapRuntimeConfig
import com.talnovik.triptz.ui.map.RouteMapRenderer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opening a destination in Baidu, Amap or Tencent maps, with Robolectric's package manager as the device. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ExternalMapLaunchTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val application: Application = ApplicationProvider.getApplicationContext()
    private val packages = shadowOf(application.packageManager)
    private val baidu = "baidumap://map/marker?location=30.2425,120.1487&title=xihu&src=com.talnovik.triptz"
    private val amap = "androidamap://viewMap?sourceApplication=triptz&poiname=xihu&lat=30.2425&lon=120.1487&dev=0"
    private val tencent = "qqmap://map/marker?marker=coord:30.2425,120.1487;title:xihu&referer=triptz"

    private fun install(provider: ExternalMapProvider, enabled: Boolean = true, handlesLinks: Boolean = true) {
        packages.installPackage(
            PackageInfo().apply {
                packageName = provider.packageName
                applicationInfo = ApplicationInfo().apply {
                    packageName = provider.packageName
                    this.enabled = enabled
                }
            },
        )
        if (handlesLinks) {
            val activity = ComponentName(provider.packageName, "${provider.packageName}.RouteActivity")
            packages.addActivityIfNotPresent(activity)
            packages.addIntentFilterForActivity(
                activity,
                IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addDataScheme(provider.scheme)
                },
            )
        }
    }

    private fun launch(raw: String) = ExternalMapIntentLauncher(application).launch(raw)

    @Test
    fun unavailableMapOffersTheInstalledAppAndOpensTheDestinationInIt() {
        install(ExternalMapProvider.Amap)
        val results = mutableListOf<ExternalMapLaunchResult>()
        rule.setContent {
            CompositionLocalProvider(LocalRouteMapRuntimeConfig provides RouteMapRuntimeConfig()) {
                RouteMapRenderer(
                    markers = emptyList(),
                    externalUris = listOf(baidu, amap).mapNotNull(ExternalMapUriFactory::parseAndValidate),
                    onExternalLaunch = { results += it },
                )
            }
        }
        rule.onNodeWithText("打开百度地图").assertDoesNotExist()
        rule.onNodeWithText("打开高德地图").performClick()

        assertEquals(listOf(ExternalMapLaunchResult(ExternalMapProvider.Amap, ExternalMapLaunchStatus.Launched)), results)
        val started = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("com.autonavi.minimap", started.`package`)
        assertEquals(amap, started.dataString)
    }

    @Test
    fun missingDisabledOrUnableAppsAreNotStarted() {
        assertEquals(ExternalMapLaunchStatus.NotInstalled, launch(baidu).status)
        install(ExternalMapProvider.Baidu, enabled = false)
        assertEquals(ExternalMapLaunchStatus.NotInstalled, launch(baidu).status)
        install(ExternalMapProvider.Tencent, handlesLinks = false)
        assertEquals(ExternalMapLaunchResult(ExternalMapProvider.Tencent, ExternalMapLaunchStatus.NoHandler), launch(tencent))
        assertNull(shadowOf(application).nextStartedActivity)
        assertEquals("未安装百度地图", launch(baidu).userMessage())
    }

    @Test
    fun linksOutsideTheProvidersLaunchEndpointsAreInvalid() {
        install(ExternalMapProvider.Amap)
        assertEquals(ExternalMapLaunchResult(ExternalMapProvider.Amap, ExternalMapLaunchStatus.InvalidUri), launch("androidamap://settings?x=1"))
        assertEquals(ExternalMapLaunchStatus.InvalidUri, launch("$amap#top").status)
        assertEquals(ExternalMapLaunchResult(null, ExternalMapLaunchStatus.InvalidUri), launch("https://example.org/?q=1"))
        assertNull(shadowOf(application).nextStartedActivity)
    }
}
