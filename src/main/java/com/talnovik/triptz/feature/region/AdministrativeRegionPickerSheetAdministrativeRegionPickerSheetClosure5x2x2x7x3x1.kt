/*
 * Wraps drillDown as a single-argument option callback that carries the path, browse-mode, keyword
 * and discovery-list states.
 */
package com.talnovik.triptz.feature.region

import androidx.compose.runtime.MutableState

internal class AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x7x3x1(
    private val path: MutableState<List<OpenAdministrativeRegionOption>>,
    private val browseMode: MutableState<Boolean>,
    private val keyword: MutableState<String>,
    private val discoveryOptions: MutableState<List<OpenAdministrativeRegionOption>>,
): (OpenAdministrativeRegionOption) -> Unit {
    override fun invoke(option: OpenAdministrativeRegionOption) {
        // drillDown gets only these four state holders, with no store, onSelect or onDismiss.
        drillDown(path, browseMode, keyword, discoveryOptions, option)
    }
}
