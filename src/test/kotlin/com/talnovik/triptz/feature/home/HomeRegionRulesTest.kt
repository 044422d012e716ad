/*
 * Checks the rules behind the home region choice. The saved region records whether it came from
 * location or a manual pick, and that source decides whether a newly located city is followed
 * silently, offered in a prompt, or ignored. The landing feeds are warmed again only when the
 * region code changes. A saved region survives into a new HomeLaunchStateStore instance. The last
 * test builds an AppContainer against a BackendStub to match a located city to the backend's city
 * region.
 */
package com.talnovik.triptz.feature.home

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the home region choice rests on. */
@RunWith(RobolectricTestRunner::class)
class HomeRegionRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val hangzhou = ResolvedCity(name = "杭州", code = "330100", fullName = "浙江 / 杭州市")
    private val dali = ResolvedCity(name = "大理白族自治州", code = "532900", fullName = "云南 / 大理白族自治州")

    @Test
    fun locatedCityIsFollowedUnlessTheRegionWasPickedByHand() {
        // Without an explicit source, the saved region is marked AutoLocated.
        val located = hangzhou.toHomeSavedRegion()
        val picked = hangzhou.toHomeSavedRegion(HomeRegionSource.Manual)

        assertEquals(HomeSavedRegion("330100", "杭州", "浙江 / 杭州市", HomeRegionSource.AutoLocated), located)
        // A manual pick of the very city that was located needs no action.
        assertEquals(AutoLocateDecision.None, resolveAutoLocateDecision(picked, hangzhou, declinedCityCode = null))
        // An auto-located region, or the default region, silently follows a move to another city.
        assertEquals(AutoLocateDecision.SilentSwitch, resolveAutoLocateDecision(located, dali, declinedCityCode = null))
        assertEquals(AutoLocateDecision.SilentSwitch, resolveAutoLocateDecision(defaultHomeSavedRegion(), dali, declinedCityCode = null))
        // A manual pick is never switched silently; the user is prompted instead. Once that city's
        // code is recorded as declined, no prompt is shown.
        assertEquals(AutoLocateDecision.PromptSwitch, resolveAutoLocateDecision(picked, dali, declinedCityCode = null))
        assertEquals(AutoLocateDecision.None, resolveAutoLocateDecision(picked, dali, declinedCityCode = "532900"))
    }

    @Test
    fun landingFeedsAreWarmedAgainOnlyForAnotherRegion() {
        // With no current warm-up region, warming happens even for a blank next code.
        assertTrue(shouldWarmupLandingFeeds(currentWarmupRegionCode = null, nextRegionCode = ""))
        assertFalse(shouldWarmupLandingFeeds(currentWarmupRegionCode = "330100", nextRegionCode = "330100"))
        assertTrue(shouldWarmupLandingFeeds(currentWarmupRegionCode = "330100", nextRegionCode = "532900"))
    }

    @Test
    fun savedRegionIsReadBackAfterARelaunch() {
        // A fresh store holds no region yet.
        assertNull(HomeLaunchStateStore(context).readSavedRegion())
        val region = dali.toHomeSavedRegion(HomeRegionSource.Manual)

        // Saving through one instance and reading through another mirrors a relaunch.
        HomeLaunchStateStore(context).saveSavedRegion(region)

        assertEquals(region, HomeLaunchStateStore(context).readSavedRegion())
    }

    @Test
    fun locatedCityIsMatchedToTheBackendsCityRegion() {
        // `use` closes the backend even if an assert fails.
        BackendStub(log = {}).start().use { backend ->
            AndroidKeyStoreStandIn.install()
            // The property is set only while AppContainer is constructed and is cleared right
            // after. The repository keeps reaching the backend afterwards.
            System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
            val regions = AppContainer(context).regionRepository
            System.clearProperty(AppContainer.ApiBaseUrlProperty)
            runBlocking {
                // An exact city code resolves to the city with label 杭州市.
                assertEquals("杭州市", regions.resolveOpenLocatedCity("330100", "杭州")?.label)
                // A district code finds no city by code, so the city name decides.
                assertEquals("330100", regions.resolveOpenLocatedCity("330106", "杭州市")?.code)
                // A district code with the district's name matches neither by code nor by name, so
                // the result is null.
                assertNull(regions.resolveOpenLocatedCity("330106", "西湖区"))
                // A blank code with the short name 杭州 finds nothing.
                assertNull(regions.resolveOpenLocatedCity(" ", "杭州"))
            }
        }
    }
}
