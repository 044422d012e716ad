package com.talnovik.triptz.feature.guide

import com.talnovik.triptz.feature.region.OpenAdministrativeRegionOption
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.region.previewAdministrativeRegionOptions

// Falls back to preview options only when no repository is available at all.
private suspend fun loadRegionOptions(
    regionRepository: RegionRepository?,
    guideRepository: GuideRepository?,
    level: String,
    kind: String,
    parentCode: Int?,
): List<OpenAdministrativeRegionOption> {
    // An existing region repository wins even when it returns an empty list; preview options
    // appear only when both repositories are null.
    return regionRepository?.getRegionOptions(level, kind, parentCode)
        ?: if (guideRepository == null) {
            previewAdministrativeRegionOptions(level, kind, parentCode)
        } else {
            // With a guide repository but no region repository, the picker gets no options.
            emptyList()
        }
}
