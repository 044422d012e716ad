/*
 * Turns selectOption into a one-argument function of OpenAdministrativeRegionOption. The
 * constructor captures the recent-region store, the select and dismiss callbacks, the search flag
 * and the sheet's state holders, and each call hands all of them to selectOption together with the
 * chosen option.
 */
package com.talnovik.triptz.feature.region

import androidx.compose.runtime.MutableState

/**
 * isSearchMode is a plain Boolean, so it keeps the value it had when this instance was built. The
 * MutableState fields are shared references, so selectOption works on the same state objects that
 * the caller holds.
 */
internal class AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x2x1x1(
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
     * Arguments are positional, and several parameters share the type
     * MutableState<List<OpenAdministrativeRegionOption>>. Swapping two of them would still
     * compile, so this order must follow selectOption's parameter list.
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
