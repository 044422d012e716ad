package com.talnovik.triptz.feature.guide

import com.talnovik.triptz.feature.region.OpenAdministrativeRegionOption
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.region.previewAdministrativeRegionOptions

/**
 * Region lookup by level, mode and optional parent code; a null parentCode is passed through
 * unchanged to whichever source answers.
 */
internal class GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3x2x1x1(
    private val regionRepository: RegionRepository?
) : suspend (String, String, Int?) -> List<OpenAdministrativeRegionOption> {
    // Falls back to preview options when there is no repository or it returns nothing.
    override suspend fun invoke(level: String, modeKey: String, parentCode: Int?): List<OpenAdministrativeRegionOption> =
        regionRepository?.getRegionOptions(level = level, modeKey = modeKey, parentCode = parentCode)
            ?: previewAdministrativeRegionOptions(level = level, modeKey = modeKey, parentCode = parentCode)
}
