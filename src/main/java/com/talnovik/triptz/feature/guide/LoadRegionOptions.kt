/*
 * Supplies region options to the guide profile's service-region picker by querying the region
 * repository. It wraps that lookup in a class that implements a suspend function type, so the
 * loader can be passed wherever such a function is expected.
 */
package com.talnovik.triptz.feature.guide

import com.talnovik.triptz.feature.region.OpenAdministrativeRegionOption
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.region.previewAdministrativeRegionOptions

// Falls back to preview options only when no repository is available at all.
private suspend fun loadRegionOptions(
    regionRepository: RegionRepository?,
    guideRepository: GuideRepository?,
    parentCode: String?,
    keyword: String?,
    level: Int?,
): List<OpenAdministrativeRegionOption> {
    // If the region repository is present, its result is used even when that result is empty. If
    // it is absent but a guide repository exists, the result is an empty list rather than preview
    // data.
    return regionRepository?.getRegionOptions(parentCode, keyword, level)
        ?: if (guideRepository == null) {
            previewAdministrativeRegionOptions(parentCode, keyword, level)
        } else {
            emptyList()
        }
}

/** The service-region picker's loader for the guide profile. */
internal class GuideRegionLoader(
    private val regionRepository: RegionRepository?,
    private val guideRepository: GuideRepository?,
) : suspend (String?, String?, Int?) -> List<OpenAdministrativeRegionOption> {
    override suspend fun invoke(parentCode: String?, keyword: String?, level: Int?): List<OpenAdministrativeRegionOption> =
        loadRegionOptions(regionRepository, guideRepository, parentCode, keyword, level)
}
