/*
 * Turns selectOption into a single-argument option callback. The store, callbacks and shared state
 * holders it captured are passed straight through, and the tapped option is supplied at call time.
 */
package com.talnovik.triptz.feature.region

import androidx.compose.runtime.MutableState

internal class AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x7x2x1(
    private val recentRegionStore: RecentRegionStore,
    private val onSelect: (List<OpenAdministrativeRegionOption>) -> Unit,
    private val isSearchMode: Boolean,
    private val recentOptions: MutableState<List<OpenAdministrativeRegionOption>>,
    private val browseMode: MutableState<Boolean>,
    private val path: MutableState<List<OpenAdministrativeRegionOption>>,
    private val onDismiss: () -> Unit,
    private val keyword: MutableState<String>,
    private val discoveryOptions: MutableState<List<OpenAdministrativeRegionOption>>
): (OpenAdministrativeRegionOption) -> Unit {
    override fun invoke(option: OpenAdministrativeRegionOption) {
        // The arguments must stay in selectOption's parameter order, with the tapped option last.
        selectOption(recentRegionStore, onSelect, isSearchMode, recentOptions, browseMode, path, onDismiss, keyword, discoveryOptions, option)
    }
}
