package com.talnovik.triptz.feature.guide

import com.talnovik.triptz.feature.region.OpenAdministrativeRegionOption
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.region.previewAdministrativeRegionOptions

/**
 * Region lookup by optional parent code, keyword and level; a null parentCode is passed through
 * unchanged to whichever source answers.
 */
internal class GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3x2x1x1(
    private val regionRepository: RegionRepository?
) : suspend (String?, String?, Int?) -> List<OpenAdministrativeRegionOption> {
    // Falls back to preview options when there is no repository.
    override suspend fun invoke(parentCode: String?, keyword: String?, level: Int?): List<OpenAdministrativeRegionOption> =
        regionRepository?.getRegionOptions(parentCode = parentCode, keyword = keyword, level = level)
            ?: previewAdministrativeRegionOptions(parentCode = parentCode, keyword = keyword, level = level)
}
