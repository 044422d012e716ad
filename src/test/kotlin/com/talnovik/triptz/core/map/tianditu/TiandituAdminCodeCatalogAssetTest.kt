package com.talnovik.triptz.core.map.tianditu

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TiandituAdminCodeCatalogAssetTest {
    @Test
    fun bundledCatalogResolvesSeededRegions() {
        val catalog = TiandituAdminCodeCatalog.fromAssets(ApplicationProvider.getApplicationContext())
        assertEquals(TiandituAdminCodeCatalog.ExpectedSourceVersion, catalog.sourceVersion)
        assertEquals("156330100", catalog.tiandituCodeForRegion("330100"))
        assertEquals("330100", catalog.resolveCityRegionCode("156330106", null))
        assertEquals("532900", catalog.resolveCityRegionCode(null, "云南省大理白族自治州大理市"))
        assertEquals("110100", catalog.resolveCityRegionCode(null, "北京市海淀区"))
        assertEquals("昆明市", catalog.cityName("530100"))
        assertNull(catalog.tiandituCodeForRegion("999999"))
    }
}
