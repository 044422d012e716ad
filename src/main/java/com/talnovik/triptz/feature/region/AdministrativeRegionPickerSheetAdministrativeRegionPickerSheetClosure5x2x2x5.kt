/*
 * Shows the recent-regions shortcut grid inside the sheet column. A recent option picked there
 * goes through selectOption with the store, callbacks, search flag and state holders captured when
 * this instance was built.
 */
package com.talnovik.triptz.feature.region

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Holds the same selectOption inputs as the option-selecting function classes, plus the
 * accessibility prefix used for the grid's tag.
 */
internal class AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x5(
    private val optionAccessibilityPrefix: String,
    private val recentRegionStore: RecentRegionStore,
    private val onSelect: (List<OpenAdministrativeRegionOption>) -> Unit,
    private val isSearchMode: Boolean,
    private val onDismiss: () -> Unit,
    private val recentOptions: MutableState<List<OpenAdministrativeRegionOption>>,
    private val browseMode: MutableState<Boolean>,
    private val path: MutableState<List<OpenAdministrativeRegionOption>>,
    private val keyword: MutableState<String>,
    private val discoveryOptions: MutableState<List<OpenAdministrativeRegionOption>>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        regionSheetSection: ColumnScope,
    ) {
        // Reading recentOptions.value during composition makes this content recompose when that
        // list is replaced. The grid's tag becomes the prefix plus -recent, so a prefix of p gives
        // p-recent.
        RegionShortcutGrid(
            recentOptions.value,
            "$optionAccessibilityPrefix-recent",
            { option ->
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
            },
        )
    }
}
