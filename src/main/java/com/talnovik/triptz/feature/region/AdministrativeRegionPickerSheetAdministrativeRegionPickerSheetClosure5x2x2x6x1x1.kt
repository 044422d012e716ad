/*
 * Wraps selectOption as a function of a single option, with the store, callbacks, search flag and
 * sheet state fixed at construction.
 */
package com.talnovik.triptz.feature.region

import androidx.compose.runtime.MutableState

internal class AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x6x1x1(
    private val recentRegionStore: RecentRegionStore,
    private val onSelect: (List<OpenAdministrativeRegionOption>) -> Unit,
    private val isSearchMode: Boolean,
    private val recentOptions: MutableState<List<OpenAdministrativeRegionOption>>,
    private val browseMode: MutableState<Boolean>,
    private val path: MutableState<List<OpenAdministrativeRegionOption>>,
    private val onDismiss: () -> Unit,
    private val keyword: MutableState<String>,
    private val discoveryOptions: MutableState<List<OpenAdministrativeRegionOption>>,
) : (OpenAdministrativeRegionOption) -> Unit {
    /**
     * Each call passes the captured values in selectOption's positional order, followed by the
     * option it received.
     */
    override fun invoke(option: OpenAdministrativeRegionOption) {
        selectOption(
            recentRegionStore,
            onSelect,
            isSearchMode,
            recentOptions,
            browseMode,
            path,
            onDismiss,
            keyword,
            discoveryOptions,
            option,
        )
    }
}
