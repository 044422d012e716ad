/*
 * Turns drillDown into a one-argument function of option values. It captures the path,
 * browse-mode, keyword and discovery-list state holders and passes them on with the option it is
 * given.
 */
package com.talnovik.triptz.feature.region

import androidx.compose.runtime.MutableState

internal class AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x2x2x1(
    private val path: MutableState<List<OpenAdministrativeRegionOption>>,
    private val browseMode: MutableState<Boolean>,
    private val keyword: MutableState<String>,
    private val discoveryOptions: MutableState<List<OpenAdministrativeRegionOption>>,
) : (OpenAdministrativeRegionOption) -> Unit {
    override fun invoke(option: OpenAdministrativeRegionOption) {
        // Named arguments stop path and discoveryOptions, which have the same type, from being
        // swapped by accident.
        drillDown(
            path = path,
            browseMode = browseMode,
            keyword = keyword,
            discoveryOptions = discoveryOptions,
            option = option,
        )
    }
}
